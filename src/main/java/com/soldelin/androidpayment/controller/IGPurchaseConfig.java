/*
 * Holds the world, market and player id for a purchase as a mutable bean; every field starts as
 * null and keeps whatever a setter last stored, with no checks.
 */
package com.soldelin.androidpayment.controller;

import com.soldelin.androidpayment.Api;

/**
 * VO for a purchase config.
 */
@Api
public class IGPurchaseConfig {
    private String world;
    private String market;
    private Integer playerId;


    @Api
    public String getWorld() {
        return world;
    }


    @Api
    public void setWorld(String world) {
        this.world = world;
    }


    @Api
    public String getMarket() {
        return market;
    }


    @Api
    public void setMarket(String market) {
        this.market = market;
    }


    @Api
    public Integer getPlayerId() {
        return playerId;
    }


    @Api
    public void setPlayerId(Integer playerId) {
        this.playerId = playerId;
    }
}
