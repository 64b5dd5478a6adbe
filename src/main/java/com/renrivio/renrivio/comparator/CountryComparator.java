/*
 * Sorts countries by the natural order of their priority, and countries with equal priority
 * alphabetically by country name.
 */
package com.renrivio.renrivio.comparator;

import com.renrivio.renrivio.model.RenrivioCountry;

import java.util.Comparator;

public class CountryComparator implements Comparator<RenrivioCountry> {

	@Override
	public int compare(RenrivioCountry lhs, RenrivioCountry rhs) {
		if(!lhs.getPriority().equals(rhs.getPriority())) {
			return lhs.getPriority().compareTo(rhs.getPriority());
		}else {
			return lhs.getCountryName().compareTo(rhs.getCountryName());
		}
	}

}
