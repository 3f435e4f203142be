/*
 * Links a transaction id to a list of its TagDTO entries; tags can be added one by one or the
 * whole list replaced.
 */
package com.lorlemex.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TransactionTagDTO implements Serializable {

	private static final long serialVersionUID = 4835984994337960200L;

	private Long transactionId;
	/**
	 * Starts as an empty list, so addTagDTO works without calling setTagDTOs first.
	 */
	private List<TagDTO> tagDTOs = new ArrayList<TagDTO>();

	public void addTagDTO(TagDTO tagDTO) {
		tagDTOs.add(tagDTO);
	}

	/**
	 * Returns the stored list itself, so callers' edits change this object.
	 */
	public List<TagDTO> getTagDTOs() {
		return tagDTOs;
	}

	public Long getTransactionId() {
		return transactionId;
	}

	/**
	 * Passing null makes a later addTagDTO throw NullPointerException.
	 */
	public void setTagDTOs(List<TagDTO> tagDTOs) {
		this.tagDTOs = tagDTOs;
	}

	public void setTransactionId(Long transactionId) {
		this.transactionId = transactionId;
	}
}
