/*
 * A serializable bean carrying one transaction's data: identity, posting date in Date and string
 * forms, descriptions, amount, status flags, category fields, account, note, version and an
 * optional tag holder. Its natural ordering puts the latest posting date first, so sorting a list
 * of these yields newest-first order.
 */
package com.lorlemex.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class TransactionDTO implements Comparable<TransactionDTO>, Serializable {

	/**
	 * Fixed so that changes to the class keep its serialized form readable by the Serializable
	 * machinery.
	 */
	private static final long serialVersionUID = -7875640003305075566L;
	private long id;
	private Date datePosted;
	private String datePostedString;
	private String description;
	private String yodDesc;
	private BigDecimal amount;
	private boolean duplicate;
	private boolean pending;
	private boolean bankCc;
	private long inferredCategoryId;
	private long categoryId;
	private String categoryName;
	private String cpDescription;
	/**
	 * The getter isMerchant() and setter setMerchant() make the bean property "merchant", not
	 * "isMerchant", for reflection-based mapping.
	 */
	private boolean isMerchant;
	/**
	 * Likewise exposed as bean property "category" through isCategory() and setCategory().
	 */
	private boolean isCategory;
	private long accountId;
	private int status;
	private String userNote;
	private int version;
	private String originalDatePostedString;
	/**
	 * Stays null until set; there is no default instance.
	 */
	private TransactionTagDTO transactionTagDTO;

	public TransactionDTO() {
		super();
	}

	/**
	 * Orders by datePosted alone and ignores every other field. Date.compareTo returns a positive
	 * value when this date is later, and negating it gives a negative one, so the later
	 * transaction sorts first. Equal posting times give 0, and Collections.sort, being stable,
	 * keeps such items in their existing relative order. Either datePosted being null throws
	 * NullPointerException.
	 */
	@Override
	public int compareTo(TransactionDTO another) {
		// want to sort descending so negate return val
		return -1 * getDatePosted().compareTo(another.getDatePosted());
	}

	public long getAccountId() {
		return accountId;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public long getCategoryId() {
		return categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public String getCpDescription() {
		return cpDescription;
	}

	public Date getDatePosted() {
		return datePosted;
	}

	public String getDatePostedString() {
		return datePostedString;
	}

	public String getDescription() {
		return description;
	}

	public long getId() {
		return id;
	}

	public long getInferredCategoryId() {
		return inferredCategoryId;
	}

	public String getOriginalDatePostedString() {
		return originalDatePostedString;
	}

	public int getStatus() {
		return status;
	}

	public TransactionTagDTO getTransactionTagDTO() {
		return transactionTagDTO;
	}

	public String getUserNote() {
		return userNote;
	}

	public int getVersion() {
		return version;
	}

	public String getYodDesc() {
		return yodDesc;
	}

	public boolean isBankCc() {
		return bankCc;
	}

	public boolean isCategory() {
		return isCategory;
	}

	public boolean isDuplicate() {
		return duplicate;
	}

	public boolean isMerchant() {
		return isMerchant;
	}

	public boolean isPending() {
		return pending;
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public void setBankCc(boolean bankCc) {
		this.bankCc = bankCc;
	}

	public void setCategory(boolean isCategory) {
		this.isCategory = isCategory;
	}

	public void setCategoryId(long categoryId) {
		this.categoryId = categoryId;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public void setCpDescription(String cpDescription) {
		this.cpDescription = cpDescription;
	}

	public void setDatePosted(Date datePosted) {
		this.datePosted = datePosted;
	}

	public void setDatePostedString(String datePostedString) {
		this.datePostedString = datePostedString;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDuplicate(boolean duplicate) {
		this.duplicate = duplicate;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setInferredCategoryId(long inferredCategoryId) {
		this.inferredCategoryId = inferredCategoryId;
	}

	public void setMerchant(boolean isMerchant) {
		this.isMerchant = isMerchant;
	}

	public void setOriginalDatePostedString(String originalDatePostedString) {
		this.originalDatePostedString = originalDatePostedString;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setTransactionTagDTO(TransactionTagDTO transactionTagDTO) {
		this.transactionTagDTO = transactionTagDTO;
	}

	public void setUserNote(String userNote) {
		this.userNote = userNote;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setYodDesc(String yodDesc) {
		this.yodDesc = yodDesc;
	}
}
