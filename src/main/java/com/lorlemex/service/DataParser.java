/*
 * Turns a server JSON reply into a ResponseDTO and, for data replies, stores its parts locally.
 * parseData reads the optional version fields first, then branches on responseType. Login,
 * registration and invalid-token replies mostly set or clear shared preferences. A full USER_DATA
 * reply runs the private handle methods in a fixed order; each maps one JSON array or object to
 * DTOs and saves them through a DAO. The convert helpers are shared by the bulk transaction path
 * and the single updated-transaction path. A USER_DATA reply is saved only when contextId matches
 * the stored user id of a logged-in user.
 */
package com.lorlemex.service;

import android.content.Context;
import android.util.Log;

import com.lorlemex.dao.AccountDao;
import com.lorlemex.dao.AdviceDao;
import com.lorlemex.dao.AlertDao;
import com.lorlemex.dao.BudgetDao;
import com.lorlemex.dao.TransactionDao;
import com.lorlemex.dto.AccountDTO;
import com.lorlemex.dto.AdviceDTO;
import com.lorlemex.dto.AlertDTO;
import com.lorlemex.dto.BudgetCategoryDTO;
import com.lorlemex.dto.CategoryDTO;
import com.lorlemex.dto.FiLoginDTO;
import com.lorlemex.dto.ResponseDTO;
import com.lorlemex.dto.SpendingDTO;
import com.lorlemex.dto.TagDTO;
import com.lorlemex.dto.TransactionDTO;
import com.lorlemex.dto.TransactionTagDTO;
import com.lorlemex.dto.type.MintResponseStatus;
import com.lorlemex.observable.TransactionObservable;
import com.lorlemex.util.AdviceCollection;
import com.lorlemex.util.MintConstants;
import com.lorlemex.util.MintFormatUtils;
import com.lorlemex.util.MintSharedPreferences;

import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the class is used without an instance and holds no state apart from
 * the debug flag.
 */
public class DataParser {

	/**
	 * Gates the thread-name and step trace logs in parseData; while false those Log.d calls are
	 * skipped.
	 */
	private static boolean enableDebug = false;
	
	/**
	 * Builds one TransactionTagDTO that holds only tag ids, one TagDTO per array element in array
	 * order. An empty array yields a DTO with the transaction id and no tags. Each element is cast
	 * to Integer before widening to long, so the array must hold JSON integers.
	 */
	private static TransactionTagDTO convertTagsJsonToDTO(JSONArray jsonTags, Long txnId) throws JSONException {
		TransactionTagDTO txnTag = new TransactionTagDTO();	
		txnTag.setTransactionId(txnId);
		for (int i = 0; i < jsonTags.length(); i++) {
			TagDTO tag = new TagDTO();
			tag.setId(((Integer) jsonTags.get(i)).longValue());
			txnTag.addTagDTO(tag);			
		}
		
		return txnTag;
	}

	/**
	 * Every field is read with a throwing getter, so one missing key fails the whole transaction
	 * with JSONException, and through the callers the whole reply. Status is fixed at 1, and the
	 * duplicate flag is copied so that handleTransactions can filter on it.
	 */
	private static TransactionDTO convertTxnJsonToDTO(JSONObject jsonTxn) throws JSONException {
		TransactionDTO txn = new TransactionDTO();
		txn.setId(jsonTxn.getLong("id"));
		txn.setAccountId(jsonTxn.getLong("accountId"));
        txn.setDescription(jsonTxn.getString("description"));
        txn.setCpDescription(jsonTxn.getString("yodDesc"));
        // BigDecimal.valueOf goes through the double's shortest string form, so a JSON 12.5
        // becomes exactly 12.5 rather than the long binary expansion that new BigDecimal(double)
        // would give.
        txn.setAmount(BigDecimal.valueOf(jsonTxn.getDouble("amount")));
        txn.setCategoryId(jsonTxn.getLong("categoryId"));
        txn.setInferredCategoryId(jsonTxn.getLong("inferredCategoryId"));
        txn.setDatePostedString(jsonTxn.getString("datePostedString"));
        // Must follow the string setter because it parses the value just stored.
        txn.setDatePosted(MintFormatUtils.parseDateFromString(txn.getDatePostedString()));
        txn.setUserNote(jsonTxn.getString("userNote"));
        txn.setOriginalDatePostedString(jsonTxn.getString("originalDatePostedString"));
        txn.setStatus(1);
        txn.setBankCc(jsonTxn.getBoolean("type"));
        txn.setPending(jsonTxn.getBoolean("pending"));
        txn.setDuplicate(jsonTxn.getBoolean("duplicate"));
        txn.setCategory(jsonTxn.getBoolean("cReport"));
        txn.setMerchant(jsonTxn.getBoolean("mReport"));
        txn.setDescription(jsonTxn.getString("description"));		
		
		return txn;
	}

	/**
	 * Any failure, whether a missing key or a malformed URI string, is swallowed and replaced by a
	 * fallback URI, so one bad link never drops an advice item.
	 */
	private static URI getUriFromJson(JSONObject adviceItem, String key) {
		URI uri;
		try {
			uri = new URI(adviceItem.getString(key));
		} catch (Exception e) {
			uri = URI.create("");
		}
		return uri;
	}

	/**
	 * Builds the full list before the single save call. A JSONException on any account therefore
	 * saves nothing from this array and propagates to parseData, which stops the remaining
	 * handlers.
	 */
	private static void handleAccounts(JSONObject jo, Context context) throws JSONException {
		JSONArray accts = jo.getJSONArray("accounts");
		List<AccountDTO> accountDTOs = new ArrayList<AccountDTO>();
		for (int i = 0; i < accts.length(); i++) {
			JSONObject jsonAccount = accts.getJSONObject(i);
			AccountDTO act = new AccountDTO();
			act.setId(jsonAccount.getLong("accountId"));
			act.setFiLoginId(jsonAccount.getLong("fiLoginId"));
			act.setAccountName(jsonAccount.getString("accountName"));
			act.setAccountType(AccountDTO.AccountType.fromInt(jsonAccount
					.getInt("accountType")));
            // subAccountType is optional; when it is absent the DTO keeps its default.
            if (jsonAccount.has("subAccountType")) {
    			act.setSubAccountType(jsonAccount.getString("subAccountType"));
            }
			
			act.setBalance(BigDecimal.valueOf(jsonAccount.getDouble("balance")));
			act.setNumTransactions(jsonAccount
					.getInt("numTransactions"));
			// isZillow is optional and defaults to false when the key is missing.
			act.setZillow(jsonAccount.has("isZillow") ? jsonAccount
					.getBoolean("isZillow") : false);
			act.setStatus(1);

			accountDTOs.add(act);
		}

		AccountDao.saveAccounts(accountDTOs, context);
	}

	/**
	 * Unlike handleAccounts, this method catches and logs parse errors itself. One bad advice item
	 * discards the whole advice list, while parseData carries on with the later handlers.
	 */
	private static void handleAdvice(JSONObject jo, Context context) {
        List<AdviceDTO> advices = null;
		try {
			JSONArray adviceArray = jo.getJSONArray("advices");
			
			advices = new ArrayList<AdviceDTO>();
			for (int i = 0; i < adviceArray.length(); i++) {
				JSONObject adviceItem = adviceArray.getJSONObject(i);
				AdviceDTO a = new AdviceDTO();
				a.setAdviceVersionedId(adviceItem.getLong("adviceVersionedId"));
				a.setCampaignName(adviceItem.getString("name"));
				a.setUserAdviceId(adviceItem.getLong("userAdviceId"));
				a.setViewed(adviceItem.getBoolean("viewed"));
				a.setHeadline(adviceItem.getString("headline"));
				a.setCallToAction(adviceItem.getString("callToAction"));
				a.setBody(adviceItem.getString("body"));
				a.setOfferId(adviceItem.getLong("offerId"));
				a.setIgnored(false);
				// creationTime arrives in seconds and Date expects milliseconds; for example, 5
				// becomes 5000 ms after the epoch.
				a.setCreationTime(new Date(1000 *(Long.valueOf(adviceItem
						.getLong("creationTime")))));				
				a.setLargeImageUrl(getUriFromJson(adviceItem, "largeImage"));
				a.setPriority(adviceItem.getLong("priority"));
				a.setOfferLink(getUriFromJson(adviceItem, "offerLink"));
				a.setOfferLink2(getUriFromJson(adviceItem, "offerLink2"));
				advices.add(a);
			}
			
			AdviceDao.saveAdvice(advices, context);
			// The changed flag is raised only after a successful save, so a failed parse never
			// sets it.
			AdviceCollection.getInstance(context).setAdvicesChanged(true);
		} catch (JSONException e) {
			Log.e("MintLog", "Error parsing advice " + e.getMessage());
		}
	}

	/**
	 * Like handleAdvice, this method catches its own JSONException, so one malformed alert drops
	 * every alert in the reply without stopping the refresh.
	 */
	private static void handleAlerts(JSONObject jo, Context context) {
		JSONArray alertsArray;
		try {
            List<AlertDTO> alerts;
			alertsArray = jo.getJSONArray("alerts");
			
			alerts = new ArrayList<AlertDTO>();
			for (int i = 0; i < alertsArray.length(); i++) {
				JSONObject jsonAlert = alertsArray.getJSONObject(i);
				AlertDTO a = new AlertDTO();
				a.setId(jsonAlert.getLong("id"));
				// A JSON null read through getString comes back as the text null, so both the key
				// test and the text test are needed before getLong. When either test fails the id
				// is left unset.
				if (jsonAlert.has("accountId")
						&& !jsonAlert.getString("accountId")
								.equals("null")) {
					a.setAccountId(jsonAlert.getLong("accountId"));
				}
				if (jsonAlert.has("categoryId")
						&& !jsonAlert.getString("categoryId").equals(
								"null")) {
					a.setCategoryId(jsonAlert.getLong("categoryId"));
				}
				a.setIntAlertType(jsonAlert.getInt("alertType"));
				a.setDetails(jsonAlert.getString("details"));
				// The server's viewed flag is inverted: viewed false means the alert is new.
				a.setNewAlert(!jsonAlert.getBoolean("viewed"));
				// Seconds are converted to milliseconds, as for advice creation time.
				a.setDate(new Date(1000 *(Long.valueOf(jsonAlert.getLong("date")))));
				a.setStringAlertType(jsonAlert.getString("alertTypeString"));
				
				alerts.add(a);
			}

			AlertDao.saveAlerts(alerts, context);
		} catch (JSONException e) {
			Log.e("MintLog", "Error parsing alerts " + e.getMessage());
		}
	}

	/**
	 * The per-category list is saved before totalBudget is read. A missing totalBudget therefore
	 * throws after the category budgets are already stored, and that skips the later handlers.
	 */
	private static void handleBudgets(JSONObject jo, Context context) throws JSONException {
		JSONArray budgets = jo.getJSONArray("budgets");
		List<BudgetCategoryDTO> budgetCategoryDTOs = new ArrayList<BudgetCategoryDTO>();
		for (int i = 0; i < budgets.length(); i++) {
			JSONObject jsonBudget = budgets.getJSONObject(i);
			BudgetCategoryDTO budgetCategoryDTO = new BudgetCategoryDTO();
			budgetCategoryDTO.setId(jsonBudget.getLong("id"));
			budgetCategoryDTO.setAmount(BigDecimal.valueOf(jsonBudget
					.getDouble("amount")));
			budgetCategoryDTO.setBudgetAmount(BigDecimal.valueOf(
					jsonBudget.getDouble("budgetAmount")));
			budgetCategoryDTO.setStatus(jsonBudget.getInt("status"));
			budgetCategoryDTO.setCategoryId(jsonBudget
					.getInt("categoryId"));
			budgetCategoryDTO.setPerformanceStatus(jsonBudget
					.getInt("budgetPerformance"));
			budgetCategoryDTO.setType(jsonBudget.getString("type"));
			budgetCategoryDTO.setDateMonthString(jsonBudget
					.getString("dateString"));
			budgetCategoryDTO.setPaymentDateString(jsonBudget
					.getString("paymentDateString"));
			budgetCategoryDTOs.add(budgetCategoryDTO);
		}
		BudgetDao.saveBudgets(budgetCategoryDTOs, context);
		BudgetDao.saveBudgetOverall(jo.getInt("totalBudget"), context);
	}

	/**
	 * Income is stored on the credit side and expenses on the debt side. Both doubles are narrowed
	 * to float, so they keep only float precision; 0.1, for instance, is stored as the nearest
	 * float.
	 */
	private static void handleCashFlow(JSONObject jo, Context context) throws JSONException {
		JSONObject cashFlow = jo.getJSONObject("cashFlow");
		float expenses = (float) cashFlow.getDouble("expenses");
		float income = (float) cashFlow.getDouble("income");
		SpendingDTO cashFlowDTO = new SpendingDTO();
		cashFlowDTO.setSpendingCredit(income);
		cashFlowDTO.setSpendingDebt(expenses);
		TransactionDao.saveSpending(context, cashFlowDTO);
	}

	/**
	 * Every category field is required; a missing one throws out to parseData before anything from
	 * this array is saved.
	 */
	private static void handleCategories(JSONObject jo, Context context) throws JSONException {
		JSONArray categories = jo.getJSONArray("categories");
		List<CategoryDTO> categoryDTOs = new ArrayList<CategoryDTO>();
		for (int i = 0; i < categories.length(); i++) {
			JSONObject jsonCategory = categories.getJSONObject(i);
			CategoryDTO categoryDTO = new CategoryDTO();
			categoryDTO.setId(jsonCategory.getLong("id"));
			categoryDTO.setCategoryName(jsonCategory
					.getString("categoryName"));
			categoryDTO.setSoftDeleted(jsonCategory
					.getBoolean("softDeleted"));
			categoryDTO.setDepth(jsonCategory.getInt("depth"));
			categoryDTO.setParentId(jsonCategory.getLong("parentId"));
			categoryDTOs.add(categoryDTO);
		}
		TransactionDao.saveCategories(categoryDTOs, context);
	}

	/**
	 * Errors are caught and printed, so a malformed entry drops the whole login list, but
	 * parseData still continues with handleAccounts.
	 */
	private static void handleFiLogins(JSONObject jo, Context context) {
		try {
			JSONArray fis = jo.getJSONArray("fiLogins");
			List<FiLoginDTO> fiLoginDTOs = new ArrayList<FiLoginDTO>();
			for (int i = 0; i < fis.length(); i++) {
				JSONObject jsonFiLogin = fis.getJSONObject(i);
				FiLoginDTO fi = new FiLoginDTO();
				fi.setId(jsonFiLogin.getLong("fiLoginId"));
				fi.setFiName(jsonFiLogin.getString("fiName"));
				fi.setLastUpdated(jsonFiLogin.getString("lastUpdated"));
				fi.setMintStatus(jsonFiLogin.getInt("mintStatus"));
				// errorMessage is optional and is set only when present.
				if (jsonFiLogin.has("errorMessage")) {
					fi.setErrorMessage(jsonFiLogin
							.getString("errorMessage"));
				}
				fiLoginDTOs.add(fi);
			}

			AccountDao.saveFiLogins(fiLoginDTOs, context);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs last in the full refresh. A parse error discards the whole tag list and is only logged.
	 */
	private static void handleTags(JSONObject jo, Context context) {
        List<TagDTO> tagDTOs;
		try {
			JSONArray tags = jo.getJSONArray("tags");
			tagDTOs = new ArrayList<TagDTO>();
			for (int i = 0; i < tags.length(); i++) {
				JSONObject jsonTag = tags.getJSONObject(i);
				TagDTO tagDTO = new TagDTO();
				tagDTO.setId(jsonTag.getLong("id"));
				tagDTO.setName(jsonTag.getString("name"));				
				tagDTOs.add(tagDTO);
			}
		
			TransactionDao.saveTags(context, tagDTOs);
		} catch (JSONException e) {
			Log.e("MintLog", "Error parsing tags " + e.getMessage());
		}
	}

	/**
	 * Transactions flagged as duplicates are dropped before their tags array is read; three
	 * transactions with one duplicate return two. With refreshAll, tags are written per
	 * transaction, the kept list replaces the stored transactions, and observers are notified.
	 * Without refreshAll, only the earliest-date preference is stored and the list goes back to
	 * the caller. The earliest contiguous date string is required on both paths; if it is absent
	 * the method throws after the per-transaction tag updates have already run.
	 */
	private static List<TransactionDTO> handleTransactions(JSONObject jo, Context context, boolean refreshAll) throws JSONException {
		JSONArray txns = jo.getJSONArray("transactions");
		List<TransactionDTO> transactions = new ArrayList<TransactionDTO>();
		for (int i = 0; i < txns.length(); i++) {
			JSONObject jsonTxn = txns.getJSONObject(i);
            TransactionDTO txn = convertTxnJsonToDTO(jsonTxn);
			if (!txn.isDuplicate()) {
                // now update tags
                TransactionTagDTO txnTag = convertTagsJsonToDTO(
						jsonTxn.getJSONArray("tags"), txn.getId());
                txn.setTransactionTagDTO(txnTag);
                // Tag updates happen inside the loop, one call per kept transaction, before
                // replaceTransactions runs.
                if (refreshAll) {
                    TransactionDao.updateTags(context, txnTag);
                }
                //now add the transaction
                transactions.add(txn);
			}
		}

		// save the datePostedString of earliest contiguous transaction date
        MintSharedPreferences.setEarliestContiguousTransactionDate(context,
                jo.getString("transactionEarliestContiguousDateString"));

        if (refreshAll) {
		    TransactionDao.replaceTransactions(transactions, context);
			// Notification follows the replace, so observers read the new set.
			TransactionObservable.getInstance().notifyObservers();
		}
        
        return transactions;
	}

    /**
     * Passes a null contextId. Through this overload a USER_DATA reply is never saved and returns
     * USER_NOT_REGISTERED; other reply types behave the same as with an id.
     */
    public static ResponseDTO parseData(String data, Context context) {
        return parseData(data, context, null);
    }

	/**
	 * @param data the data from the server to be parsed.
	 * @param contextId  an unique Long identifier for this request, used to ensure
	 *      that it has not been preempted by a login event of another user, for example
	 * @return A response containing the parsed data
	 */
	public static ResponseDTO parseData(String data, Context context, Long contextId) {

		// Branches that never call setStatus (DISMISS_ALERTS, LOGOUT, PROTOCOL_INVALID) return
		// this object with its status as constructed.
		ResponseDTO response = new ResponseDTO();

		// Any exception from here on, including JSONException from the handlers without their own
		// catch, ends as SERVER_UNAVAILABLE in the catch below. Stores made before the throw are
		// kept.
		try {
			JSONObject jo = new JSONObject(data);
            // Version checks run before responseType is read. An OBSOLETE reply therefore returns
            // early whatever its type, and its currentVersion is not stored.
            if (jo.has("versionValidity")) {
                // version status: 0 = current, 1 = deprecated, 2 = obsolete
                String versionValidity = jo.getString("versionValidity");
                // A validity string matching none of the three cases sets no version status, and
                // parsing continues.
                if (versionValidity == null || versionValidity.equalsIgnoreCase("current")) {
                    response.setVersionStatus(MintConstants.VERSION_STATUS_CURRENT);
                } else if (versionValidity.equalsIgnoreCase("OBSOLETE")) {
                    response.setVersionStatus(MintConstants.VERSION_STATUS_OBSOLETE);
                    response.setStatus(MintResponseStatus.VERSION_OBSOLETE);
                    return response;
                } else if (versionValidity.equalsIgnoreCase("DEPRECATED")) {
                    response.setVersionStatus(MintConstants.VERSION_STATUS_DEPRECATED);
                }
                if(jo.has("currentVersion")){
                	MintSharedPreferences.setCurrentVersion(context, jo.getString("currentVersion"));
                }
            }

			// getString throws when responseType is missing, which the outer catch maps to
			// SERVER_UNAVAILABLE.
			String type = jo.getString("responseType");

			if (type == null) {
                Log.d("MintLog",
						"Null response type - server may be down");
				response.setStatus(MintResponseStatus.SERVER_UNAVAILABLE);
				return response;
			}

			// Any status other than VALID, ignoring case, clears every stored preference.
			if (type.equalsIgnoreCase("LOGIN_USER")) {
                String status = jo.getString("status");
				if (status != null && status.equalsIgnoreCase("VALID")) {
					response.setStatus(MintResponseStatus.USER_SUCCESSFULLY_LOGGED_IN);
					return response;
				} else {
					response.setStatus(MintResponseStatus.USER_HAS_INVALID_TOKEN_DATA_DELETED);
					MintSharedPreferences.clearAllPrefs(context);
					return response;
				}
			} else if (type.equalsIgnoreCase("USER_DATA")) {

                // Ensure that this action has not been preempted
				if (UserService.isLoggedIn(context) && contextId != null && contextId.equals(MintSharedPreferences.getUserId(context))) {
                    // Reached only for a logged-in user whose stored id equals contextId. A
                    // moreTxns reply returns parsed transactions in the response data without
                    // replacing stored ones; any other dataType runs the full refresh.
                    String dataType = jo.getString("dataType");
					
					if (dataType.equalsIgnoreCase("moreTxns")) {
                        if(enableDebug) {
                            Log.d("MintLog", "handleTransactions: " + Thread.currentThread().getName());
                        }
                        response.setData(handleTransactions(jo, context, false));                    
					} else {
                        if(enableDebug) {
                            Log.d("MintLog", "handleFiLogins: " + Thread.currentThread().getName());
                        }
						// The full refresh runs FI logins, accounts, categories, budgets, cash
						// flow, alerts, advice, transactions, then tags. Accounts, categories,
						// budgets, cash flow and transactions let JSONException escape, so a
						// failure in any of them skips every later step and the guid. The other
						// handlers swallow their errors.
						handleFiLogins(jo, context);
                        if(enableDebug) {
                            Log.d("MintLog", "handleAccounts");
                        }
						handleAccounts(jo, context);
                        if(enableDebug) {
                            Log.d("MintLog", "handleCategories");
                        }
						handleCategories(jo, context);
                        if(enableDebug) {
                            Log.d("MintLog", "handleBudgets");
                        }
						handleBudgets(jo, context);
                        if(enableDebug) {
                            Log.d("MintLog", "handleCashFlow");
                        }
						handleCashFlow(jo, context);
                        if(enableDebug) {
                            Log.d("MintLog", "handleAlerts");
                        }
						handleAlerts(jo, context);
                        if(enableDebug) {
                            Log.d("MintLog", "handleAdvice");
                        }
						handleAdvice(jo, context);
                        if(enableDebug) {
                            Log.d("MintLog", "handleTransactions");
                        }
						handleTransactions(jo, context, true);
                        if(enableDebug) {
                            Log.d("MintLog", "handleTags");
                        }
						handleTags(jo, context);

                        // guid is optional here; when present it overwrites the stored one after
                        // all handlers succeed.
                        if (jo.has("guid")) {
			                String guid = jo.getString("guid");
                            if(enableDebug) {
                                Log.d("MintLog", "setting GUID");
                            }
			                MintSharedPreferences.setGuid(context, guid);
		                }
                    }

                    // The same success status is set for both the moreTxns path and the
                    // full-refresh path.
                    response.setStatus(MintResponseStatus.DOWNLOADED_COMPLETE_PRIMARY_SUCCESS);
					
				} else {
					Log.d("MintLog",
							"Wanted to save txn data, but user is not logged in or wrong context id; skipping");
                    // Nothing from the reply is stored on this path.
                    response.setStatus(MintResponseStatus.USER_NOT_REGISTERED);
					
				}

				return response;
			} else if (type.equalsIgnoreCase("REGISTER_USER")) {
                // Success depends on the token key alone. userId and guid are then required, but
                // all three are read before any store, so a missing one stores nothing and the
                // reply ends as SERVER_UNAVAILABLE.
                if (jo.has("token")) {
                    String token = jo.getString("token");
                    Long userId = jo.getLong("userId");
                    String guid = jo.getString("guid");

                    MintSharedPreferences.setToken(context, token);
                    MintSharedPreferences.setUserId(context, userId);
                    MintSharedPreferences.setGuid(context, guid);

                    response.setStatus(MintResponseStatus.USER_SUCCESSFULLY_REGISTERED);
                } else {
                    MintSharedPreferences.clearAllPrefs(context);
                    response.setStatus(MintResponseStatus.USER_FAILED_REGISTRATION);
                }
				return response;
			} else if (type.equalsIgnoreCase("TOKEN_INVALID")) {
                Log.d("MintLog", "Token invalid!");				
				// Only the status is set here; no preferences are cleared in this branch, unlike
				// the failed LOGIN_USER case.
				response.setStatus(MintResponseStatus.USER_HAS_INVALID_TOKEN_DATA_DELETED);
				return response;
			} else if (type.equalsIgnoreCase("DISMISS_ALERTS")
					|| type
							.equalsIgnoreCase("LOGOUT")) {
				// nothing to parse for these responses
				return response;
			} else if (type.equalsIgnoreCase("PROTOCOL_INVALID")) {
				// Logs the user out and returns with the status as constructed.
				UserService.logoutUser(context);
				return response;
			} else if (type.equalsIgnoreCase("POLL")) {
				// Done counts numAccounts only for terminal entries, while total counts it for
				// every entry. Entries (terminal, 3) and (not terminal, 2) give done 3 and total
				// 5.
				JSONArray fiLoginStatuses = jo
						.getJSONArray("fiLoginPollStatusList");
				int fiLoginStatusesLength = fiLoginStatuses.length();
				List<FiLoginDTO> fiLoginDTOs = new ArrayList<FiLoginDTO>();
				int numTotalFiLoginsRefreshing = 0;
                int numFiLoginsDoneRefreshing = 0;
				for (int i = 0; i < fiLoginStatusesLength; i++) {
					JSONObject jsonFiLoginStatus = fiLoginStatuses
							.getJSONObject(i);
					if (jsonFiLoginStatus.getBoolean("isTerminal")) {
						numFiLoginsDoneRefreshing += jsonFiLoginStatus
								.getInt("numAccounts");
					}
					int status = jsonFiLoginStatus.getInt("status");

					FiLoginDTO fiLoginDTO = new FiLoginDTO();
					fiLoginDTO.setMintStatus(status);
					fiLoginDTO.setId(jsonFiLoginStatus.getLong("id"));
					fiLoginDTOs.add(fiLoginDTO);
					// numAccounts is read as long here, and the compound assignment narrows it
					// back into the int total.
					numTotalFiLoginsRefreshing += jsonFiLoginStatus
							.getLong("numAccounts");
				}

				// Only id and status are set on these DTOs before saving.
				AccountDao.saveFiLoginStatuses(fiLoginDTOs, context);
				response.setNumFiLoginsDoneRefreshing(numFiLoginsDoneRefreshing);
				response.setNumTotalFiLoginsRefreshing(numTotalFiLoginsRefreshing);

				return response;
			} else if (type.equalsIgnoreCase("UPDATE_TRANSACTION")) {
				// The presence of the error key alone marks failure; its value is not read.
				if (jo.has("error")) {
					response.setStatus(MintResponseStatus.TXN_UPDATE_FAIL);
				} else {
					JSONObject jsonTxn = jo.getJSONObject("transaction");
					
					TransactionDTO txnDTO = convertTxnJsonToDTO(jsonTxn);
					
					// The category name comes from the local store. If the id is unknown or the
					// category has no name, the DTO keeps no name.
					CategoryDTO c = TransactionDao.getCategoryById(context, txnDTO.getCategoryId());
					if (c != null && c.getCategoryName() != null) {
						txnDTO.setCategoryName(c.getCategoryName());
					}						
					
					TransactionTagDTO txnTagDTO = convertTagsJsonToDTO(jsonTxn.getJSONArray("tags"), txnDTO.getId());
					txnDTO.setTransactionTagDTO(txnTagDTO);
					
					// Nothing is saved here; the caller receives the DTO in the response data.
					response.setData(txnDTO);
					response.setStatus(MintResponseStatus.TXN_UPDATE_SUCCESS);
				}
                return response;
			} else {
				// Falls through to the final return with SERVER_UNAVAILABLE.
				Log.d("MintLog", "Unknown response type ["
						+ type + "]- server may be down");
				response.setStatus(MintResponseStatus.SERVER_UNAVAILABLE);
			}
		} catch (Exception e) {
			// The full stack trace is logged along with the message.
			Log.e("MintLog",
					"Error parsing data or user has logged out", e);
			response.setStatus(MintResponseStatus.SERVER_UNAVAILABLE);
		}

		return response;
	}
}
