/*
 * Dates decide order alone: lhs earlier returns 1, equal returns 0, anything else returns -1, so
 * later dates sort first.
 */
package com.lorlemex.activity;

import com.lorlemex.dto.AlertDTO;

import java.util.Comparator;

/**
 * Orders alerts by date, newest first.
 */
class AlertComparator implements Comparator<AlertDTO> {
	@Override
	public int compare(AlertDTO lhs, AlertDTO rhs) {
		if (lhs.getDate().before(rhs.getDate())) {
			return 1;
		}
		if (lhs.getDate().equals(rhs.getDate())) {
			return 0;
		}
		return -1;
	}
}
