package com.soldelin.androidpayment.controller;

import com.soldelin.androidpayment.Api;

/**
 * A product as the game knows it, by its id.
 */
@Api
public abstract class IGLocalProduct {

	@Api
	public abstract String getProductId();
}
