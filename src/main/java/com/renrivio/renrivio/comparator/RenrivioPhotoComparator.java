/*
 * Orders photos by the natural order of their position, so a sorted list follows each photo's
 * stored position.
 */
package com.renrivio.renrivio.comparator;

import com.renrivio.renrivio.model.RenrivioPhoto;

import java.util.Comparator;

public class RenrivioPhotoComparator implements Comparator<RenrivioPhoto> {

	@Override
	public int compare(RenrivioPhoto lhs, RenrivioPhoto rhs) {
		// Any null photo or position yields 0, so the pair counts as equal instead of throwing.
		if(lhs == null || lhs.getPosition() == null || rhs == null || rhs.getPosition() == null)
			return 0;
		return lhs.getPosition().compareTo(rhs.getPosition());
	}

}
