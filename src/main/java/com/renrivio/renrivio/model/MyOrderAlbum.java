/*
 * Pairs one order with one album in a single mutable holder, with plain getters and setters and no
 * checks on either field.
 */
package com.renrivio.renrivio.model;

/**
 * MyOrder grouped object into one extra object
 * 
 */
public class MyOrderAlbum {

	private RenrivioOrder	order;
	private RenrivioAlbum	album;

	public RenrivioOrder getOrder() {
		return this.order;
	}

	public void setOrder(RenrivioOrder order) {
		this.order = order;
	}

	public RenrivioAlbum getAlbum() {
		return this.album;
	}

	public void setAlbum(RenrivioAlbum album) {
		this.album = album;
	}

}
