package com.miralor.androidmarketbilling;

import android.content.Intent;

import com.ideaworks3d.marmalade.LoaderActivity;

/**
 * Google Play host activity: hands activity results on to the billing helper that
 * AndroidMarketBilling sets, so that a purchase flow can end.
 */
public class MainActivity extends LoaderActivity {

    public IabHelper m_helper;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results before a helper is set, or results the helper does not claim, go on to
        // LoaderActivity.
        if (m_helper == null || !m_helper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
