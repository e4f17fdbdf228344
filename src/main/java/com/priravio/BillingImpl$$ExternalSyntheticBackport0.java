/*
 * Declares an empty public final class with no fields or methods.
 */
package com.priravio;

public final class BillingImpl$$ExternalSyntheticBackport0 {
}
