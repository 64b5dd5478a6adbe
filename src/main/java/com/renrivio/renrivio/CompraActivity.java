package com.renrivio.renrivio;

import com.renrivio.renrivio.application.RenrivioProductActivity;

/**
 * Checkout. Only the class the callers start lands with the build; the checkout issue completes it.
 */
public class CompraActivity extends RenrivioProductActivity {
}
