/*
 * Fills the Overview screen's six rows (accounts, budget, cash flow, alerts, advice, investments)
 * from locally held data and opens the matching list screen when a row is tapped. onCreate reads
 * whether a login opened the screen, inflates the layout and makes this Activity each row's click
 * and touch listener. onResume, onWindowFocusChanged and refreshActivity all call drawScreen,
 * which runs one draw method per row. Each draw method reads its data from a service or DAO and
 * updates that row's views. Touch handling and the draw methods share mDirtyViewId and
 * mTextViewMap, so a row left in its pressed look is reset on the next redraw. autoRefresh asks
 * the bound service for fresh data at most once per login flag.
 */
package com.lorlemex.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlemex.R;
import com.lorlemex.activity.base.MintBaseActivity;
import com.lorlemex.dao.AdviceDao;
import com.lorlemex.dao.AlertDao;
import com.lorlemex.dto.AdviceDTO;
import com.lorlemex.dto.AlertDTO;
import com.lorlemex.dto.BalancesDTO;
import com.lorlemex.dto.BudgetDTO;
import com.lorlemex.dto.SpendingDTO;
import com.lorlemex.service.IMintService;
import com.lorlemex.service.MintBalancesService;
import com.lorlemex.service.MintBudgetService;
import com.lorlemex.service.TransactionsService;
import com.lorlemex.service.UserService;
import com.lorlemex.util.MintConstants;
import com.lorlemex.util.MintFormatUtils;
import com.lorlemex.util.MintOmnitureTrackingUtility;
import com.omniture.android.AppMeasurement;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * Builds the Overview screen from the cached balances, budgets, cash flow, alerts and advice,
 * and opens the matching list screen when one of its rows is tapped.
 */
public class MintOverviewActivity extends MintBaseActivity implements OnClickListener, OnTouchListener {
    /*
     * Set when the Activity was opened after a login, so MintService is asked once to refresh its data.
     */
    boolean needToRefresh = false;
    
    /**
     * Id of the row currently drawn in its pressed look, or -1 when none is; only
     * highlightTextViews writes it, and every draw method checks it to reset its own row.
     */
    private Integer mDirtyViewId = -1;
    /**
     * Original text colors of a highlighted row's TextViews, keyed by view id; saved on highlight
     * and read back on unhighlight, entries are never removed.
     */
    private HashMap<Integer, ColorStateList> mTextViewMap = new HashMap<Integer, ColorStateList>();
    
    /**
     * Opens the list screen that belongs to the tapped Overview row.
     */
    public void onClick(final View v) {
		// A single explicit Intent per tap; each case names the target class inside the "com.lorlemex"
		// package.
		final Intent intent = new Intent();

		// Any id other than the six rows falls to default, and the empty Intent is then never
		// started.
		switch (v.getId()) {
		case R.id.overviewRowAccounts:
			intent.setClassName("com.lorlemex", MintConstants.ACTIVITY_ACCOUNT_LIST);
			// Accounts and Investments open the same list Activity; only this string extra ("all"
			// here, "invest" below) tells them apart.
			intent.putExtra("com.lorlemex.activity.MintAccountXListActivity.type", "all");
			startActivity(intent);
			break;

		case R.id.overviewRowBudget:
			intent.setClassName("com.lorlemex", MintConstants.ACTIVITY_BUDGET_LIST);
			startActivity(intent);
			break;

		case R.id.overviewRowCashFlow:
			intent.setClassName("com.lorlemex", MintConstants.ACTIVITY_CASHFLOW_LIST);
			startActivity(intent);
			break;

		case R.id.overviewRowAlerts:
			intent.setClassName("com.lorlemex", MintConstants.ACTIVITY_ALERTS_LIST);
			startActivity(intent);
			break;

		case R.id.overviewRowAdvice:
			intent.setClassName("com.lorlemex", MintConstants.ACTIVITY_ADVICE_LIST);
			startActivity(intent);
			break;

		case R.id.overviewRowInvestments:
			intent.setClassName("com.lorlemex", MintConstants.ACTIVITY_ACCOUNT_LIST);
			intent.putExtra("com.lorlemex.activity.MintAccountXListActivity.type", "invest");
			startActivity(intent);
			break;

		default:
			break;
		}

	}
    
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created here because onResume, which always follows onCreate, writes fields on this
		// object and tracks it.
		measureView = MintOmnitureTrackingUtility.initializeAppMeasurement(this, "overview");
		
		// Schedule the user service alarm
		UserService.AlarmWrapper.getInstance(this).scheduleAlarm();
		
		// Determine if the Overview Activity was triggered by a successful login - i.e. its being refreshed - or not
		Bundle extras = getIntent().getExtras();
		// getExtras is null when the launching Intent carried no extras, so the referring source
		// is read only when a bundle exists.
		if (extras != null) {
			String referringSource = extras.getString(MintConstants.BUNDLE_OVERVIEW_REFERRING_SOURCE);

			// The null check comes first because a bundle without this key returns null; the match
			// ignores case, so "LOGIN" also sets the flag.
			if (referringSource != null && referringSource.equalsIgnoreCase("login")) {
				needToRefresh = true;
			}
		}

		// Inflate the View
		setContentView(R.layout.overview);

		// setContentView must run before any findViewById, or these lookups find nothing.
		TextView titleBarTextView = (TextView) findViewById(R.id.titleBarText);
		titleBarTextView.setText("Overview");

        // Hide the "Go to Overview" Button on the Overview page
        ImageButton hgButton = (ImageButton) findViewById(R.id.titleGoHome);
        // The button is looked up in the title bar layout and is hidden only if it is there.
        if (hgButton != null) {
                hgButton.setVisibility(View.GONE);
        }

		// Set the OnClick Listeners for the Overview rows
		setupListeners(findViewById(R.id.overviewRowAccounts));
		// Each row gets both listeners: onTouch always returns false, so the click still reaches
		// onClick after the highlight is drawn.
		setupListeners(findViewById(R.id.overviewRowBudget));
		setupListeners(findViewById(R.id.overviewRowCashFlow));
		setupListeners(findViewById(R.id.overviewRowAlerts));
		setupListeners(findViewById(R.id.overviewRowAdvice));
		setupListeners(findViewById(R.id.overviewRowInvestments));
		
		
    }

	/**
	 * Called once MintService reports a network connection; asks MintService to refresh its data if needed.
	 */
	@Override
	public void justConnected() {
		super.justConnected();
		// A pending refresh may also fire here, when the connection is reported after onResume
		// already ran.
		autoRefresh();
	}

	/**
	 * Called when MintService reports that the device has no network connection.
	 */
	@Override
	public void noConnectionDetected() {
		super.noConnectionDetected();
		Log.e("Overview", "noConnectionDetected() called");
		Toast.makeText(getApplicationContext(), R.string.no_connection_detected, Toast.LENGTH_LONG).show();
	}

	@Override
	public void refreshActivity() {
		// Redraws only for a logged-in user; otherwise the views keep whatever they showed last.
		if (UserService.isLoggedIn(getApplicationContext())) {
			drawScreen();
		} else {
			Log.d("MintLog", "User not logged int, not refreshing Overview Activity");
		}
	}

	/**
	 * Asks MintService once to refresh its data from the server, if a refresh is pending.
	 */
	private void autoRefresh() {
		if (needToRefresh) {
			IMintService m = _binderDelegate.getService();
			if (m != null) {
				m.refreshData();
			} else {
				Log.e("MintOverView", "MintService is not avaiable!");
			}
			// The flag is cleared even when no service is bound, so a missed refresh is not tried
			// again until a new login sets it.
			needToRefresh = false;
		}
	}

	/**
	 * Display the Accounts information on the Overview screen.
	 */
	private void drawAccounts() {
		final RelativeLayout accountsLayout = (RelativeLayout) findViewById(R.id.overviewRowAccounts);
		// If this row was left pressed, for example after a tap that opened another screen, its
		// normal background and text colors are restored here.
		if (mDirtyViewId == R.id.overviewRowAccounts) {
			highlightView(accountsLayout, false);
		}
		final TextView accountsCashTextView = (TextView) findViewById(R.id.overviewAccountsCash);
		final TextView accountsDebtTextView = (TextView) findViewById(R.id.overviewAccountsCreditCardDebt);
		final BalancesDTO balance = MintBalancesService.getBalances(this);

		// intValue drops the fraction before formatting, e.g. a cash balance of 1234.99 is shown
		// as 1234 without cents.
		final String cash = MintFormatUtils.formatCurrencyNoCents(balance.getCashBalance().intValue());
		accountsCashTextView.setText(cash);
		final String debt = MintFormatUtils.formatCurrencyNoCents(balance.getCreditBalance().intValue());
		accountsDebtTextView.setText(debt);
		
		// A default Paint does not use the TextViews' text size, so these widths are only compared
		// with each other, never used as sizes.
		Paint p = new Paint();
		float cashWidth = p.measureText(cash);
		float debtWidth = p.measureText(debt);
		
		LayoutParams debtParams = (LayoutParams) accountsDebtTextView.getLayoutParams();
		// ALIGN_RIGHT set to 0 clears the rule left by the previous draw; without it both amounts
		// could end up aligned to each other.
		debtParams.addRule(RelativeLayout.ALIGN_RIGHT, 0);
		accountsDebtTextView.setLayoutParams(debtParams);
		
		LayoutParams cashParams = (LayoutParams) accountsCashTextView.getLayoutParams();
		cashParams.addRule(RelativeLayout.ALIGN_RIGHT, 0);
		accountsCashTextView.setLayoutParams(cashParams);
		
		// Align the narrower amount to the right edge of the wider one
		if(debtWidth < cashWidth){
			// The narrower amount is aligned to the wider one, e.g. cash "$12,345" against debt
			// "$80" aligns debt to cash; equal widths take the else branch and align cash to debt.
			debtParams.addRule(RelativeLayout.ALIGN_RIGHT, accountsCashTextView.getId());
			accountsDebtTextView.setLayoutParams(debtParams);
		}else{
			cashParams.addRule(RelativeLayout.ALIGN_RIGHT, accountsDebtTextView.getId());
			accountsCashTextView.setLayoutParams(cashParams);
		}
}

	/**
	 * Display the Advice information on the Overview screen.
	 */
	private void drawAdvice() {
		final RelativeLayout adviceLayout = (RelativeLayout) findViewById(R.id.overviewRowAdvice);
		if (mDirtyViewId == R.id.overviewRowAdvice) {
			highlightView(adviceLayout, false);
		}
		final List<AdviceDTO> advice = AdviceDao.getAdvice(this);
		final int unreadAdviceCount = AdviceDao.getUnreadCount(this);
		final RelativeLayout adviceCountLayout = (RelativeLayout) findViewById(R.id.overviewAdviceBadgeLayout);

		// The badge shows only when there is both at least one advice item and at least one unread
		// one.
		if (unreadAdviceCount == 0 || advice.size() == 0) {
			adviceCountLayout.setVisibility(View.INVISIBLE);
		} else {
			final TextView adviceCountTextView = (TextView) findViewById(R.id.overviewAdviceBadge);
			adviceCountTextView.setText(unreadAdviceCount + "");
			adviceCountLayout.setVisibility(View.VISIBLE);
		}

		final TextView adviceTextView = (TextView) findViewById(R.id.overviewAdviceText);

		if (advice.size() > 0) {
			// The row shows the headline of the first advice item in the DAO's order.
			adviceTextView.setText(advice.get(0).getHeadline());
		} else {
			adviceTextView.setText("You have no advice");
		}
	}

	/**
	 * Display the Alert information on the Overview screen.
	 */
	private void drawAlerts() {
		final RelativeLayout alertsLayout = (RelativeLayout) findViewById(R.id.overviewRowAlerts);
		if (mDirtyViewId == R.id.overviewRowAlerts) {
			highlightView(alertsLayout, false);
		}
		final List<AlertDTO> alertsList = AlertDao.getAlerts(this);

		int unreadAlerts = 0;

		for (AlertDTO curAlert : alertsList) {
			// getNewAlert returns a Boolean that may be null; null counts as read, and the null
			// check prevents an unboxing exception.
			if (curAlert.getNewAlert() != null && curAlert.getNewAlert()) {
				unreadAlerts++;
			}
		}

		final RelativeLayout alertDot = (RelativeLayout) findViewById(R.id.overviewAlertsBadgeLayout);

		if (unreadAlerts == 0) {
			alertDot.setVisibility(View.INVISIBLE);
		} else {
			final TextView alertCount = (TextView) findViewById(R.id.overviewAlertsBadge);
			alertCount.setText(unreadAlerts + "");
			alertDot.setVisibility(View.VISIBLE);
		}

		final TextView textView = (TextView) findViewById(R.id.overviewAlertsText);

		if (alertsList.size() > 0) {
			// The row text is the type string of the first alert in the list, not a count.
			textView.setText(alertsList.get(0).getStringAlertType());
		} else {
			textView.setText("You have no alerts");
		}
	}

	/**
	 * Display the Budget information on the Overview screen.
	 */
	private void drawBudgets() {

		final RelativeLayout budgetLayout = (RelativeLayout) findViewById(R.id.overviewRowBudget);
		if (mDirtyViewId == R.id.overviewRowBudget) {
			highlightView(budgetLayout, false);
		}
		
		// Display the current Month on the Budget "Tile"
		final TextView month = (TextView) findViewById(R.id.overviewBudgetMonth);
		final Date curDate = new Date();
		month.setText(MintFormatUtils.formatDateFullMonthName(curDate));

		// Determine the fraction of the budget already spent
		final BudgetDTO budget = MintBudgetService.getBudgets(this);

		final float remaining = budget.getAmountRemaining().floatValue();
		final float budgeted = budget.getAmountBudgeted().floatValue();

		// Fraction already spent: budgeted 500 with 200 remaining gives (500 - 200) / 500 = 0.6; a
		// remaining of -100 gives 1.2. This is float division, so a budgeted amount of 0 yields
		// Infinity or NaN instead of throwing.
		final float pctToDraw = (budgeted - remaining) / budgeted;
		
		ImageView progressFill = (ImageView)findViewById(R.id.budget_progress_fill);
		
		// The bar is drawn only when a status is known; OVER, UNDER and WARNING each pick a fill
		// drawable, and any other value leaves the drawable null.
		if (budget != null && budget.getBudgetPerformanceStatus() != null) {
			Drawable resource = null;
			switch (budget.getBudgetPerformanceStatus()) {
			case OVER:
				resource = getResources().getDrawable(R.drawable.andr_overview_progressbar_bad);
				break;
			case UNDER:
				resource = getResources().getDrawable(R.drawable.andr_overview_progressbar_good);
				break;
			case WARNING:
				resource = getResources().getDrawable(R.drawable.andr_overview_progressbar_warn);
				break;
			}
			progressFill.setBackgroundDrawable(resource);
			ImageView progressBarImage = (ImageView) findViewById(R.id.budget_progress_channel);
			int width = progressBarImage.getWidth();
			
			// getWidth is 0 until the channel has been laid out, so the first draw from onResume
			// skips sizing; the redraw from onWindowFocusChanged runs after layout.
			if (width != 0) {
				float fillWidth = width * pctToDraw;
				// A remaining amount larger than the budget makes the fraction negative; the fill
				// is clamped to zero width.
				if(fillWidth < 0) {
					fillWidth = 0;
				}
				ViewGroup.LayoutParams fillParams = progressFill.getLayoutParams();
				fillParams.width = (int)fillWidth; 
				progressFill.setLayoutParams(fillParams);
				progressFill.setVisibility(View.VISIBLE);
				
				Calendar today = new GregorianCalendar();
				today.setTime(new Date());
				
				// Calculate left position of the Today indicator, in pixels
				int daysInMonth = today.getActualMaximum(Calendar.DAY_OF_MONTH);
				int curDayOfMonth = today.get(Calendar.DAY_OF_MONTH);
				// Today's position across the channel: day 15 of a 30-day month on a 300-pixel
				// channel gives 0.5 * 300 = 150, then 145 after the 5-pixel shift below.
				float todayMargin = ((float)curDayOfMonth/(float)daysInMonth) *  (float) width;
				todayMargin -= 5;
				
				// Update the position of the Today indicator
				ImageView todayIndicator = (ImageView) findViewById(R.id.todayLine);
				LayoutParams indicatorParams = (LayoutParams) todayIndicator.getLayoutParams();
				indicatorParams.setMargins((int) todayMargin, 0, 0, 0);
				todayIndicator.setLayoutParams(indicatorParams);
				
				// Update the position of the Today caption
				TextView todayCaption = (TextView) findViewById(R.id.todayTextView);
				LayoutParams captionParams = (LayoutParams) todayCaption.getLayoutParams();
				
				// The caption's left offset depends on the indicator position: under 15 pixels it
				// is not shifted, over 365 it moves 20 pixels left, otherwise 10.
				if (todayMargin < 15) {
					captionParams.setMargins(0, -2, 0, 0);
				} else {
					if (todayMargin > 365) {
						captionParams.setMargins(-20, -2, 0, 0);
					} else {
						captionParams.setMargins(-10, -2, 0, 0);
					}
				}
			}
		}

		Log.d("Tag", "Amount Budgeted: " + budget.getAmountBudgeted().toPlainString() + " Amount remaining: " + budget.getAmountRemaining().toPlainString());

	}
	
	/**
	 * Display the Cash Flow information on the Overview screen.
	 */
	private void drawCashFlow() {
		final RelativeLayout cashFlowLayout = (RelativeLayout) findViewById(R.id.overviewRowCashFlow);
		if (mDirtyViewId == R.id.overviewRowCashFlow) {
			highlightView(cashFlowLayout, false);
		}
		
		final SpendingDTO spending = TransactionsService.getSpending(this);
		float spendingPercent = 0;
		float incomePercent = 0;

		// The larger of income and spending fills its bar; the other is scaled relative to it
		if( spending.getSpendingCredit() != 0 || spending.getSpendingDebt() != 0 ) {
			if( spending.getSpendingCredit() >= spending.getSpendingDebt() ) {
				incomePercent = 1.0f;
				spendingPercent = spending.getSpendingDebt() / spending.getSpendingCredit();
			} else {
				spendingPercent = 1.0f;
				incomePercent = spending.getSpendingCredit() / spending.getSpendingDebt();
			}
		}

		ImageView incomeChannel = (ImageView) findViewById(R.id.overviewCashFlowIncomeProgress_channel);
		int currentWidth;
		
		// Channel width is 0 before layout, so the fills get width 0 until a redraw after layout.
		currentWidth = (int) (incomePercent * incomeChannel.getWidth());
		ImageView incomeProgress = (ImageView) findViewById(R.id.overviewCashFlowIncomeProgress_fill);
		resizeProgressBar(incomeProgress, currentWidth);
		
		ImageView expenseChannel = (ImageView) findViewById(R.id.overviewCashFlowExpensesProgress_channel);
		currentWidth = (int) (spendingPercent * expenseChannel.getWidth());
		ImageView expenseProgress = (ImageView) findViewById(R.id.overviewCashFlowExpensesProgress_fill);
		resizeProgressBar(expenseProgress, currentWidth);
		
		final TextView incomeAmount = (TextView) findViewById(R.id.overviewCashFlowIncomeAmount);
		incomeAmount.setText(MintFormatUtils.formatCurrency(spending.getSpendingCredit()));

		final TextView expenseAmount = (TextView) findViewById(R.id.overviewCashFlowExpenseAmount);
		expenseAmount.setText(MintFormatUtils.formatCurrency(spending.getSpendingDebt()));

		final TextView month = (TextView) findViewById(R.id.overviewCashFlowMonth);
		final Date currentDate = new Date();
		month.setText(MintFormatUtils.formatDateFullMonthName(currentDate));
	

	}

	/**
	 * Display the Investment information on the Overview screen.
	 */
	private void drawInvestments() {
		final RelativeLayout investLayout = (RelativeLayout) findViewById(R.id.overviewRowInvestments);
		if (mDirtyViewId == R.id.overviewRowInvestments) {
			highlightView(investLayout, false);
		}
		final BalancesDTO balance = MintBalancesService.getBalances(this);
		final TextView investments = (TextView) findViewById(R.id.overviewInvestmentsAmount);
		// As with cash and debt, intValue drops the fraction before formatting.
		investments.setText(MintFormatUtils.formatCurrencyNoCents(balance.getInvestmentBalance().intValue()));
	}

	/**
	 * The method calls out to various private methods used to display specific items on the Overview screen.
     */
	private void drawScreen() {
		// Each draw method reads its own data and touches only its own row, so a failure in one,
		// such as missing data, stops the rows after it from updating.
		drawAccounts();
		drawBudgets();
		drawCashFlow();
		drawAlerts();
		drawAdvice();
		drawInvestments();

	}

	/**
	 * Sets the fill's pixel width and makes it visible; callers pass widths already scaled to the
	 * channel.
	 */
	private void resizeProgressBar(final ImageView progressImageView, final int newWidth) {
		ViewGroup.LayoutParams progressParams = progressImageView.getLayoutParams();
		progressParams.width = newWidth;
		progressImageView.setLayoutParams(progressParams);
		progressImageView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Registers this Activity as the click and touch listener of an Overview row.
	 */
	private void setupListeners(View view) {
		// The same Activity handles every row, telling them apart by view id in onClick, onTouch
		// and highlightView.
		view.setOnClickListener(this);
		view.setOnTouchListener(this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Records this screen as the current one in a global before drawing.
		MintGlobalVariables.CURRENT_ACTIVITY = MintConstants.ACTIVITY_OVERVIEW;
	
		measureView.eVar4 = "overview |mint:android";
		measureView.prop4 = "overview |mint:android";
		measureView.eVar26 = "overview |mint:android";
		measureView.prop26 = "overview |mint:android";
		// Field 17 is reset to null before tracking, so this page view does not carry that value.
		measureView.eVar17 = null;
		measureView.prop17 = null;
		MintOmnitureTrackingUtility.track(measureView);
		
		if (getCallingActivity() == null)
		{
		}
		// Redraws on every resume, which also resets a row left pressed before another screen
		// opened, then runs any pending refresh.
		drawScreen();
		autoRefresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Down draws the pressed look and cancel removes it; up does nothing, so a tapped row
		// stays pressed until the next redraw resets it through mDirtyViewId.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			highlightView((RelativeLayout) v, true);
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			highlightView((RelativeLayout) v, false);
			// Returning false in every case leaves the event unconsumed, so the click listener
			// still fires.
			return false;
		}
		return false;
	}
	
	private void highlightView(final RelativeLayout v, final boolean highlight) {
		// A row left highlighted, say by a press that slid off, is restored before the next one.
		if (highlight && mDirtyViewId != -1) {
			// The recursive call passes false, so it cannot recurse again; it resets the row
			// recorded in mDirtyViewId before this one is pressed.
			highlightView((RelativeLayout) findViewById(mDirtyViewId), false);
		}
		// All six rows are listed below; Budget and Investments share the budget drawables.
		int resource = -1;
		switch (v.getId()) {
		case R.id.overviewRowAdvice:
			resource = highlight ? R.drawable.overview_tilebg_advice_pressed : R.drawable.overview_tilebg_advice;
			break;
		case R.id.overviewRowAccounts:
			resource = highlight ? R.drawable.overview_tilebg_accounts_pressed : R.drawable.overview_tilebg_accounts;
			break;
		case R.id.overviewRowBudget:
		case R.id.overviewRowInvestments:
			resource = highlight ? R.drawable.overview_tilebg_budget_pressed : R.drawable.overview_tilebg_budget;
			break;
		case R.id.overviewRowCashFlow:
			resource = highlight ? R.drawable.overview_tilebg_cashflow_pressed : R.drawable.overview_tilebg_cashflow;
			break;
		case R.id.overviewRowAlerts:
			resource = highlight ? R.drawable.overview_tilebg_alerts_pressed : R.drawable.overview_tilebg_alerts;
			break;
		}
		v.setBackgroundDrawable(getResources().getDrawable(resource));
		// The text colors change last; highlightTextViews also updates mDirtyViewId for this row.
		highlightTextViews(v, highlight);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Gaining focus happens after layout, so channel widths are known and the budget and
		// cash-flow bars can be sized.
		if (hasFocus) {
			drawScreen();
		}
	}

	// Turns the row's text white while highlighted and restores the saved colors afterwards
	private void highlightTextViews(ViewGroup v, boolean highlight) {
		// A row being unhighlighted always clears the marker to -1, even if a different row was
		// recorded.
		mDirtyViewId = highlight?v.getId():-1;
		for (int i = 0; i < v.getChildCount(); i++) {
			View child = v.getChildAt(i);
			if (child instanceof TextView) {
				TextView t = (TextView) child;
				if (highlight) {
					// The color list is saved before the text is set to -1, which as an ARGB int
					// is opaque white.
					mTextViewMap.put(t.getId(), t.getTextColors());
					t.setTextColor(-1);
				} else {
					// Only direct TextView children with a saved color are restored; nested
					// TextViews are never changed in either direction.
					if (mTextViewMap.containsKey(t.getId())) {
						t.setTextColor(mTextViewMap.get(t.getId()));
					}
				}
			}
		}
	}
	
     /**
      * Tracking object for this page, set in onCreate and filled in and sent on each onResume.
      */
     AppMeasurement measureView = null;

}
