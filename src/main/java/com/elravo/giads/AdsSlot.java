/*
 * Keeps one ad slot's id, its owning GIAds and an ordered list of bidders; adding a bidder also
 * links that bidder back to this slot.
 */
package com.elravo.giads;

import java.util.LinkedList;
import java.util.List;

//Class that contains an ad slot information including a list of bidders
public class AdsSlot {
	
	private GIAds ads;
	private String id;
	private List<AdsBidder> bidders;	
	
	public AdsSlot(GIAds ads, String id){
		this.ads = ads;
		this.id = id;
		bidders = new LinkedList<AdsBidder>();
	}
	
	public GIAds GetAds() { return ads; };
	public String GetID() { return id; }
	
	/**
	 * Returns this so calls can be chained.
	 */
	public AdsSlot AddBidder(AdsBidder bidder) {
		bidders.add(bidder);
		bidder.SetSlot(this);
		return this;
	}
	/**
	 * Each id is followed by a comma, so bidders "a" and "b" give "a,b," and no bidders give "".
	 */
	public String GetBiddersCSV() {
		String biddersCSV = "";
		for (AdsBidder bidder : bidders) {
			biddersCSV += bidder.GetID() + ",";
		}
		return biddersCSV;
	}
	public List<AdsBidder> GetBidders() 
	{
		return bidders;
	}
	
	@Override
	public String toString() {
		return id;
	}
}
