// Amazon purchasing client stand-in: a subscription's period; no end date while it is open.
package com.amazon.inapp.purchasing;

import java.util.Date;

public record SubscriptionPeriod(Date getStartDate, Date getEndDate) {
}
