/*
 * Totals the budget categories onto the overall budget record from the budget DAO, adding each
 * category's budgeted amount and what is left of it.
 */
package com.lorlemex.service;

import android.content.Context;

import com.lorlemex.dao.BudgetDao;
import com.lorlemex.dto.BudgetCategoryDTO;
import com.lorlemex.dto.BudgetDTO;

import java.math.BigDecimal;

public class MintBudgetService {

	public static BudgetDTO getBudgets(Context ctx) {
		BudgetDTO budgets = BudgetDao.getBudgetOverall(ctx);
		
		for (BudgetCategoryDTO budget: BudgetDao.getBudgets(ctx)) {
			// Remaining is budget minus spent, so 200 budgeted and 150 spent adds 50, and an
			// overspent category adds a negative amount.
			BigDecimal remaining = budget.getBudgetAmount().subtract(budget.getAmount());
			
			budgets.setAmountBudgeted(budgets.getAmountBudgeted().add(budget.getBudgetAmount()));
			budgets.setAmountRemaining(budgets.getAmountRemaining().add(remaining));
		}
		
		return budgets;
	}
	
}
