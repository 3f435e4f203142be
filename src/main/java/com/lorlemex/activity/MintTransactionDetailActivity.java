/*
 * Shows one transaction's amount, category, date, description, note and tags in one of two
 * identical layouts held by a ViewFlipper, lets the user swipe to the neighbouring transaction,
 * and lets them edit fields through dialogs. onCreate finds the transaction either from a content
 * URI, with the swipe order taken from a cursor, or from intent extras, and then fillData writes
 * it into the flipper's current child and wires each row's click to a dialog id. Each dialog's
 * confirm action shows a progress dialog and starts a worker thread that calls
 * TransactionsService. The worker posts the ResponseDTO to MyHandler, which removes the progress
 * dialog and, on success, replaces mTxn and refills the view. mTxn, the id list and its position,
 * the tag list and tagChecks are shared across these steps, and mTxn must be set before any dialog
 * is created.
 */
package com.lorlemex.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.lorlemex.R;
import com.lorlemex.activity.adapter.MintCategoryListAdapter;
import com.lorlemex.activity.base.MintBaseActivity;
import com.lorlemex.dao.TransactionDao;
import com.lorlemex.dto.CategoryDTO;
import com.lorlemex.dto.ResponseDTO;
import com.lorlemex.dto.TagDTO;
import com.lorlemex.dto.TransactionDTO;
import com.lorlemex.dto.TransactionTagDTO;
import com.lorlemex.dto.type.MintResponseStatus;
import com.lorlemex.service.TransactionsService;
import com.lorlemex.service.UserService;
import com.lorlemex.util.MintConstants;
import com.lorlemex.util.MintFormatUtils;
import com.lorlemex.util.MintOmnitureTrackingUtility;
import com.omniture.android.AppMeasurement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MintTransactionDetailActivity extends MintBaseActivity {
	
	/**
	 * Ids given to showDialog; onCreateDialog and onPrepareDialog switch on them, and MyHandler
	 * shows and removes DIALOG_PROGRESS around every update.
	 */
	private static final int DIALOG_EDIT_TAG = 3;
	private static final int DIALOG_DATE = 4;
	private static final int DIALOG_CHOOSE_CATEGORY = 5;
	private static final int DIALOG_EDIT_NOTE = 6;
	private static final int DIALOG_EDIT_DESC = 7;
	private static final int DIALOG_PROGRESS = 8;
    /**
     * Built in onCreate and fed by both the rows' touch listener and the activity's own
     * onTouchEvent, so a swipe is seen whether it starts on a row or elsewhere on the screen.
     */
    GestureDetector gestureDetector = null;
    View.OnTouchListener gestureListener = null;
    /**
     * The ids the user can swipe through, in order; transactionIdPosition is the index of the one
     * shown and is moved by onFling only after its bounds checks pass.
     */
    ArrayList<Long> transactionIds = null;
    Integer transactionIdPosition = null;
    /**
     * Every tag from TransactionDao, loaded once in onCreate; its order fixes the rows of the tag
     * dialog and the index-to-id mapping used when saving.
     */
    List<TagDTO> tags = null;
    HashMap<Long, String> tagMap = new HashMap<Long, String>();
    /** The tag dialog's checked array, which OK reads and the dialog's rows are checked from. */
    boolean[] tagChecks = null;
    
    /**
     * The flipper child that fillData last wrote into; it is re-read on each fill because a swipe
     * changes which child is current.
     */
    View currentTxnView = null;
    
    /**
     * Used as the title bar text when non-null; _accountTypeSource becomes part of every tracking
     * page name and is set to "LIVE_FOLDER" when the activity is opened by a data URI.
     */
    String breadCrumbString = null;
    String _accountTypeSource = null; 
    
    /**
     * Tracking objects for the detail view, the edit dialogs and the saves; their props are set
     * just before each track call.
     */
    private AppMeasurement measureView;
    private AppMeasurement measureViewEdit;
    private AppMeasurement measureViewSave;
    
    ViewFlipper txnDetailFlipper = null;
    /**
     * The transaction being shown and edited; fillData(long) and a successful update response both
     * replace it.
     */
    private TransactionDTO mTxn = null;
    /**
     * The row currently drawn as pressed; the row's view tag holds the background it had before.
     */
    private View mLastClicked = null;

    /**
     * Created as a field, so it is bound to the thread that builds the activity, which lets worker
     * threads hand their responses to that thread.
     */
    private Handler mHandler = new MyHandler();

    /**
     * Attached to each dialog except the progress one, so the pressed row gets its normal
     * background back however the dialog closes, whether by OK, Cancel or back.
     */
    DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener()
    {
        public void onDismiss(DialogInterface dialogInterface)
        {
            setLastClickedRowUnSelected();
        }
    };

    @Override
    public void noConnectionDetected() 
    {
        // The base class's handling runs first, and then a long toast tells the user.
        super.noConnectionDetected();
        Toast.makeText(getApplicationContext(), R.string.no_connection_detected, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps run in this order: tracking objects, layout, the two flipper children, the
        // gesture detector, the transaction source, the tags, and last fillData, because fillData
        // needs tagMap filled to label tags.
        super.onCreate(savedInstanceState);
        
        measureView=MintOmnitureTrackingUtility.initializeAppMeasurement(
                this,"trans/detail");
        measureViewEdit=MintOmnitureTrackingUtility.initializeAppMeasurement(
                this,"trans/detail/edit");
        measureViewSave=MintOmnitureTrackingUtility.initializeAppMeasurement(
                this,"trans/detail/save");
        setContentView(R.layout.txn_detail_flipper);
        
        
        // Create 2 txn detail views and add them to the ViewFlipper 
        View viewOne = LayoutInflater.from(this).inflate(R.layout.txndetail, null);
        View viewTwo = LayoutInflater.from(this).inflate(R.layout.txndetail, null);
        txnDetailFlipper = (ViewFlipper)findViewById(R.id.txnFlipper);
        txnDetailFlipper.addView(viewOne);
        txnDetailFlipper.addView(viewTwo);
        
        gestureDetector = new GestureDetector(new TransactionDetailGestureDetector());
        gestureListener = new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                            // Just pass the event to the gesture detector
                            // Return false if it hasn't consumed the event
                            if(gestureDetector.onTouchEvent(event))
                                return true;
                            return false;
                    }
            };
        Long txnId = null;
        // A data URI means the live folder route, whose last path segment is parsed as the
        // transaction id; otherwise everything comes from the extras.
        Uri dataUri = getIntent().getData();
        if(dataUri!=null){
        	txnId = new Long(dataUri.getLastPathSegment());
        	((TextView) findViewById(R.id.titleBarText)).setText("Live Folder");
        	_accountTypeSource = "LIVE_FOLDER";
        	if ( null == transactionIds ){
                // The live folder's cursor order becomes the swipe order, and the position of the
                // opened id is recorded while the ids are read; with an empty cursor the list
                // stays null, so swipes move nowhere.
                Cursor c = getContentResolver().query(TransactionSearchProvider.LIVE_FOLDER_URI, null, null, null, null);
                if ( c.moveToFirst()){
                	transactionIds = new ArrayList<Long>();
                    int idCol = c.getColumnIndex("_id");
                    do {
                    	Long txn = c.getLong(idCol);
                    	transactionIds.add(txn);
                    	if ( txn.equals(txnId)){
                    		transactionIdPosition = c.getPosition();
                    	}
                    } while ( c.moveToNext());
                   
                }
                c.close();
        	}
        } else {
        	Bundle extras = getIntent().getExtras();
            
            if (extras != null) {
                // When the extras carry a full TransactionDTO, it is shown directly without a DAO
                // read; getLong and getInt give 0 for missing keys, and fillData(long) ignores an
                // id of 0.
                mTxn = (TransactionDTO) extras.get(MintConstants.BUNDLE_TXN_DETAIL_TXN_OBJECT);       
    			txnId = extras.getLong(MintConstants.BUNDLE_TXN_DETAIL_TXNID);
    			transactionIds = getTransactionIds(extras);
    			transactionIdPosition = extras.getInt(MintConstants.BUNDLE_TXN_DETAIL_TXNID_INDEX);
    			breadCrumbString = extras.getString(".breadcrumbs");
    			_accountTypeSource = extras.getString(".accountTypeSource");
            }
        }
		
        // This maps tag id to name, so that tags shown on a transaction without a name can still
        // be labelled in fillData.
        tags = TransactionDao.getTags(this);
        for (TagDTO t : tags) {
        	tagMap.put(t.getId(), t.getName());
        }
        
		// A DTO passed in is preferred over looking the id up again.
		if(mTxn != null){
            fillData(mTxn);
		} else {
            fillData(txnId);
		}
    }

    private void setLastClickedRowUnSelected()
    {
        // Puts back the background that changeSelectedRowBG stored in the row's tag; mLastClicked
        // is not cleared, so a second call just restores the same background again.
        if (mLastClicked != null)
        {
            Drawable bgDrawable = (Drawable)mLastClicked.getTag();
            mLastClicked.setBackgroundDrawable(bgDrawable);
        }
    }


    /**
     * Change the background for row
     */
    private void changeSelectedRowBG(final float signOfAmount, View pressedRow)
    {
        // The previous row is restored first, so at most one row looks pressed at a time.
        setLastClickedRowUnSelected();

        if (pressedRow != null)
        {
            // The current background is saved in the view tag before it is swapped, so that
            // setLastClickedRowUnSelected can restore it on dismiss.
            pressedRow.setTag(pressedRow.getBackground());
            prepareRowBG(signOfAmount, pressedRow, true);
            mLastClicked = pressedRow;
        }
    }

    /**
     * Picks a drawable from the row's view id and the expense and pressed flags, for example the
     * date row as an expense, not pressed, gives transactiondetail_expense_date; any other id
     * leaves 0, which setBackgroundResource treats as no background.
     */
    private int imageIdForRow(int id, boolean isExpense, boolean isPressed)
    {
        int imgResource = 0;
        if (isExpense)
        {
            if (isPressed)
            {
                switch(id)
                {
                    case R.id.txnDetailAmountRow:
                        imgResource = R.drawable.transactiondetail_expense_amount_pressed;
                        break;
                    case R.id.txnDetailCategoryRow:
                        imgResource = R.drawable.transactiondetail_expense_category_pressed;
                        break;
                    case R.id.txnDetailDateRow:
                        imgResource = R.drawable.transactiondetail_expense_date_pressed;
                        break;
                    case R.id.txnDetailDescriptionRow:
                        imgResource = R.drawable.transactiondetail_expense_merchant_pressed;
                        break;
                    case R.id.txnDetailNoteRow:
                        imgResource = R.drawable.transactiondetail_expense_note_pressed;
                        break;
                    case R.id.txnDetailTagsRow:
                        imgResource = R.drawable.transactiondetail_expense_tags_pressed;
                        break;
                    default:
                        break;
                }
            }
            else
            {
                switch(id)
                {
                    case R.id.txnDetailAmountRow:
                        imgResource = R.drawable.transactiondetail_expense_amount;
                        break;
                    case R.id.txnDetailCategoryRow:
                        imgResource = R.drawable.transactiondetail_expense_category;
                        break;
                    case R.id.txnDetailDateRow:
                        imgResource = R.drawable.transactiondetail_expense_date;
                        break;
                    case R.id.txnDetailDescriptionRow:
                        imgResource = R.drawable.transactiondetail_expense_merchant;
                        break;
                    case R.id.txnDetailNoteRow:
                        imgResource = R.drawable.transactiondetail_expense_note;
                        break;
                    case R.id.txnDetailTagsRow:
                        imgResource = R.drawable.transactiondetail_expense_tags;
                        break;
                    default:
                        break;
                }
            }
        }
        else
        {
            if (isPressed)
            {
                switch(id)
                {
                    case R.id.txnDetailAmountRow:
                        imgResource = R.drawable.transactiondetail_income_amount_pressed;
                        break;
                    case R.id.txnDetailCategoryRow:
                        imgResource = R.drawable.transactiondetail_income_category_pressed;
                        break;
                    case R.id.txnDetailDateRow:
                        imgResource = R.drawable.transactiondetail_income_date_pressed;
                        break;
                    case R.id.txnDetailDescriptionRow:
                        imgResource = R.drawable.transactiondetail_income_merchant_pressed;
                        break;
                    case R.id.txnDetailNoteRow:
                        imgResource = R.drawable.transactiondetail_income_note_pressed;
                        break;
                    case R.id.txnDetailTagsRow:
                        imgResource = R.drawable.transactiondetail_income_tags_pressed;
                        break;
                    default:
                        break;
                }
            }
            else
            {
                switch(id)
                {
                    case R.id.txnDetailAmountRow:
                        imgResource = R.drawable.transactiondetail_income_amount;
                        break;
                    case R.id.txnDetailCategoryRow:
                        imgResource = R.drawable.transactiondetail_income_category;
                        break;
                    case R.id.txnDetailDateRow:
                        imgResource = R.drawable.transactiondetail_income_date;
                        break;
                    case R.id.txnDetailDescriptionRow:
                        imgResource = R.drawable.transactiondetail_income_merchant;
                        break;
                    case R.id.txnDetailNoteRow:
                        imgResource = R.drawable.transactiondetail_income_note;
                        break;
                    case R.id.txnDetailTagsRow:
                        imgResource = R.drawable.transactiondetail_income_tags;
                        break;
                    default:
                        break;
                }
            }
        }

        return imgResource;
    }


    /**
     * Sets the row background by the sign of the amount (zero or less counts as expense).
     */
    private void prepareRowBG(final float amount, View row, boolean isAmountPressed)
    {
        // Worked through: -12.5 gives -1 and 0 gives 0, and both count as expense; 3.0 gives 1 and
        // counts as income.
        int signOfAmount = (amount == 0)? 0 : (amount < 0)? -1 : 1;
        boolean isExpense = (signOfAmount > 0)? false : true; 

        int rowId = row.getId();

        int imgResource = imageIdForRow(rowId, isExpense, isAmountPressed);

        row.setBackgroundResource(imgResource);
    }

	private void fillData(final long txnId) {
		// Ids of 0 or less are ignored and the view is left as it was; if the DAO finds nothing,
		// fillData(TransactionDTO) also does nothing because of its null check.
		if (txnId > 0) {
			mTxn = TransactionDao.getTransaction(this, txnId);
            fillData(mTxn);
		}
	}

	private void fillData(TransactionDTO txn) {
		// Each fill rewrites the text and re-attaches the listeners on the current child; amount
		// is captured as final so that the pressed backgrounds chosen later match the sign of the
		// transaction that was shown.
		if ((null != txn) && (txn.getId() > 0)) {
            currentTxnView = txnDetailFlipper.getCurrentView();
        
			if (breadCrumbString != null) {
				((TextView) findViewById(R.id.titleBarText)).setText(breadCrumbString);
			}
			
            // Amount
            final float amount = txn.getAmount().floatValue();
            TextView tv = ((TextView) currentTxnView.findViewById(R.id.txnDetailAmount));
			tv.setText(MintFormatUtils.formatCurrency(amount));
            RelativeLayout amountRow = (RelativeLayout)currentTxnView.findViewById(R.id.txnDetailAmountRow);
            // The amount row only gets its background here; it has no touch or click listener, so
            // tapping it opens no dialog.
            prepareRowBG(amount, amountRow, false);            

			// Category
			tv = ((TextView) currentTxnView.findViewById(R.id.txnDetailCategory));
			tv.setText(txn.getCategoryName());
            final RelativeLayout categoryRow = (RelativeLayout)currentTxnView.findViewById(R.id.txnDetailCategoryRow);
            prepareRowBG(amount, categoryRow, false);
            // The touch listener passes touches on the row to the gesture detector, so a swipe
            // that starts on a row still flips, while a plain tap falls through to the click
            // listener.
            categoryRow.setOnTouchListener(gestureListener);
            
            categoryRow.setOnClickListener( new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
                        changeSelectedRowBG(amount, categoryRow);
    					showDialog(MintTransactionDetailActivity.DIALOG_CHOOSE_CATEGORY);
    				}
    			});

			// Date
			tv = ((TextView) currentTxnView.findViewById(R.id.txnDetailDate));
			tv.setText(formatDate(txn.getDatePosted()));
            final RelativeLayout dateRow = (RelativeLayout)currentTxnView.findViewById(R.id.txnDetailDateRow);
            prepareRowBG(amount, dateRow, false);
            dateRow.setOnTouchListener(gestureListener);
          
			dateRow.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        changeSelectedRowBG(amount, dateRow);
						showDialog(MintTransactionDetailActivity.DIALOG_DATE);
					}
				});
		
        // Description
			tv =((TextView) currentTxnView.findViewById(R.id.txnDetailDescription));
			tv.setText(txn.getDescription());
            final RelativeLayout txnDescriptionRow = (RelativeLayout)currentTxnView.findViewById(R.id.txnDetailDescriptionRow);
            prepareRowBG(amount, txnDescriptionRow, false);
            txnDescriptionRow.setOnTouchListener(gestureListener);
          
			txnDescriptionRow.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        changeSelectedRowBG(amount, txnDescriptionRow);
						showDialog(MintTransactionDetailActivity.DIALOG_EDIT_DESC);
					}
				});
		
            // Notes
			tv = ((TextView) currentTxnView.findViewById(R.id.txnDetailNotes));
			tv.setText(txn.getUserNote());
            final RelativeLayout txnNoteRow = (RelativeLayout)currentTxnView.findViewById(R.id.txnDetailNoteRow);
            prepareRowBG(amount, txnNoteRow, false);
            txnNoteRow.setOnTouchListener(gestureListener);
            
			txnNoteRow.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        changeSelectedRowBG(amount, txnNoteRow);
						showDialog(MintTransactionDetailActivity.DIALOG_EDIT_NOTE);
					}
				});
		
			// Set tags
			tv = ((TextView) currentTxnView.findViewById(R.id.txnDetailTags));
			TransactionTagDTO tagsDTO = txn.getTransactionTagDTO();
			List<TagDTO> tagDTOs = new ArrayList<TagDTO>();
			if(tagsDTO != null) {
				tagDTOs = tagsDTO.getTagDTOs();
			}
			// Tag names are joined with ", "; a DTO without a name is labelled from tagMap, and
			// tags still without a name are skipped. For example, "Food", an unknown id, and
			// "Trip" build "Food, Trip, ", which the trim below turns into "Food, Trip".
			String tagString = "";
			for(TagDTO tagDTO : tagDTOs){
				String tagName = tagDTO.getName();
				if (TextUtils.isEmpty(tagName)) {
					tagName = tagMap.get(tagDTO.getId());
				}
				tagString += TextUtils.isEmpty(tagName)?"" : tagName+", ";
			}
			if(tagString.length()>0){
				// Removes the final ", ", which is two characters; an empty string is left alone,
				// so a transaction with no tags shows empty text.
				tagString = tagString.substring(0, tagString.length()-2);
			}
			tv.setText(tagString);
            final RelativeLayout tagsRow = (RelativeLayout)currentTxnView.findViewById(R.id.txnDetailTagsRow);
            prepareRowBG(amount, tagsRow, false);
            tagsRow.setOnTouchListener(gestureListener);
          
			tagsRow.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        changeSelectedRowBG(amount, tagsRow);
						showDialog(MintTransactionDetailActivity.DIALOG_EDIT_TAG);
					}
				});
		}
	}

	/**
	 * The pattern gives the full month name, a two-digit day and a four-digit year in the default
	 * locale; a new formatter is made on each call.
	 */
	static String formatDate(Date datePosted) {
	    return new SimpleDateFormat("MMMM dd, yyyy").format(datePosted);
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
        // Managed dialogs are created once per id and then reused. Code here runs only on the
        // first show, so per-show contents are refreshed in onPrepareDialog, and each save sets
        // its own field's tracking label again. mTxn must be non-null before any dialog,
        // including the progress one, is created.
        String pageName = "/" + _accountTypeSource + "/trans/detail/edit |mint:android";
        String pageNameSave = "/" + _accountTypeSource + "/trans/detail/save |mint:android";
        // The category tracked is the one the transaction has when the dialog is first built.
        measureViewEdit.prop8 = mTxn.getCategoryName();
        measureViewEdit.eVar8 = measureViewEdit.prop8;
        measureViewSave.prop8 = mTxn.getCategoryName();
        measureViewSave.eVar8 = measureViewSave.prop8;
		switch(id) {
		case DIALOG_EDIT_DESC:
            measureViewEdit.prop26 = "description"+pageName;
            measureViewEdit.eVar26 = "description"+pageName;
            measureViewSave.prop26 = "description"+pageNameSave;
            measureViewSave.eVar26 = "description"+pageNameSave;
            MintOmnitureTrackingUtility.track(measureViewEdit);
			LayoutInflater factory = LayoutInflater.from(this);
			final View view = factory.inflate(R.layout.txn_edit_dialog_edit_description, null);
			((TextView)view.findViewById(R.id.txnEditDescription)).setText(mTxn.getDescription());
			dialog = new AlertDialog.Builder(this)
				.setTitle("Edit description")
				.setView(view)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
                        measureViewSave.prop26 = measureViewSave.eVar26 = "description" + pageNameSave;
                        MintOmnitureTrackingUtility.track(measureViewSave);
						// The text is read on the UI thread before the worker starts, and the
						// worker only gets the resulting string.
						final String desc = ((TextView)view.findViewById(R.id.txnEditDescription)).getText().toString();
						// The progress dialog is requested before the thread starts, so it is
						// queued ahead of the worker's response message and is shown before that
						// response can remove it.
						mHandler.sendEmptyMessage(MyHandler.CMD_START_PROGRESS);

						new Thread(new Runnable(){ 
							@Override
							public void run() {
								// The service call runs off the UI thread; mTxn is read here, when
								// the worker runs.
								ResponseDTO rdto = TransactionsService.updateTransactionDescription(mTxn.getId(),mTxn.isBankCc(),desc, MintTransactionDetailActivity.this);
								Message message = mHandler.obtainMessage(MyHandler.CMD_GOT_RESPONSE, rdto);
								mHandler.sendMessage(message);
							}
						}).start();
					}
				})
	            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {

    				}
                }).create();
			break;
		case DIALOG_EDIT_NOTE:
            measureViewEdit.prop26 = "note"+pageName;
            measureViewEdit.eVar26 = "note"+pageName;
            measureViewSave.prop26 = "note"+pageNameSave;
            measureViewSave.eVar26 = "note"+pageNameSave;
            MintOmnitureTrackingUtility.track(measureViewEdit);
			LayoutInflater factoryNote = LayoutInflater.from(this);
			final View viewNote = factoryNote.inflate(R.layout.txn_edit_dialog_edit_note, null);
			((TextView)viewNote.findViewById(R.id.txnEditNote)).setText(mTxn.getUserNote());
			dialog = new AlertDialog.Builder(MintTransactionDetailActivity.this)
	        	.setTitle("Edit note")
	        	.setView(viewNote)
	        	.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
                        measureViewSave.prop26 = measureViewSave.eVar26 = "note" + pageNameSave;
                        MintOmnitureTrackingUtility.track(measureViewSave);
						// The note update is given the application context, while the description,
						// category and tag updates get the activity.
						final Context context = getApplicationContext();
						final String note = ((TextView)viewNote.findViewById(R.id.txnEditNote)).getText().toString();
						mHandler.sendEmptyMessage(MyHandler.CMD_START_PROGRESS);

						new Thread(new Runnable(){ 
							@Override
							public void run() {
								ResponseDTO rdto = TransactionsService.updateTransactionNote(mTxn.getId(),mTxn.isBankCc(),note, context);
								Message message = mHandler.obtainMessage(MyHandler.CMD_GOT_RESPONSE, rdto);
								mHandler.sendMessage(message);
							}
						}).start();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {

    				}
                }).create();
			break;
		case DIALOG_CHOOSE_CATEGORY:
            measureViewEdit.prop26 = "category"+pageName;
            measureViewEdit.eVar26 = "category"+pageName;
            measureViewSave.prop26 = "category"+pageNameSave;
            measureViewSave.eVar26 = "category"+pageNameSave;
            MintOmnitureTrackingUtility.track(measureViewEdit);
			// The categories are fetched once, when the dialog is first built; the adapter is
			// given the current category id, and onPrepareDialog moves the selection on each later
			// show.
			final List<CategoryDTO> categories = TransactionsService.getCategories(this);
			final MintCategoryListAdapter adapter = new MintCategoryListAdapter(this, categories, mTxn.getCategoryId());
			dialog = new AlertDialog.Builder(this)
				.setTitle("Category")
				.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// A tap only records the choice in the adapter; nothing is sent until
						// Save.
						adapter.setSelected(item);
					}
				})
	        	.setPositiveButton("Save", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
                        measureViewSave.prop26 = measureViewSave.eVar26 = "category" + pageNameSave;
                        MintOmnitureTrackingUtility.track(measureViewSave);
						// adapter.selectedIndex() indexes the same categories list the adapter was
						// built from, which turns the chosen row into a category id.
						final long categoryId = categories.get(adapter.selectedIndex()).getId();
						mHandler.sendEmptyMessage(MyHandler.CMD_START_PROGRESS);

						new Thread(new Runnable(){ 
							@Override
							public void run() {
								ResponseDTO rdto = TransactionsService.updateTransactionCategory(mTxn.getId(), mTxn.isBankCc(),categoryId, MintTransactionDetailActivity.this);
								Message message = mHandler.obtainMessage(MyHandler.CMD_GOT_RESPONSE, rdto);
								mHandler.sendMessage(message);
							}
						}).start();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {

    				}
                }).create();
			break;
		case DIALOG_DATE:
            // The posted date the picker first opens on; onPrepareDialog later moves the picker to
            // the current mTxn date.
            final Date date = mTxn.getDatePosted();
            measureViewEdit.prop26 = "date"+pageName;
            measureViewEdit.eVar26 = "date"+pageName;
            measureViewSave.prop26 = "date"+pageNameSave;
            measureViewSave.eVar26 = "date"+pageNameSave;
            MintOmnitureTrackingUtility.track(measureViewEdit);
			DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    measureViewSave.prop26 = measureViewSave.eVar26 = "date" + pageNameSave;
                    MintOmnitureTrackingUtility.track(measureViewSave);
					// The Date constructor counts years from 1900, so the picker's full year is
					// reduced by 1900 here. It is added back when reading with getYear, as the
					// dialog is created and prepared. The month is 0-based on both sides.
					final Date date = new Date(year - 1900, monthOfYear, dayOfMonth);
					// The picker's own context is the one handed to the worker.
					final Context context = view.getContext();
					mHandler.sendEmptyMessage(MyHandler.CMD_START_PROGRESS);

					new Thread(new Runnable(){ 
						@Override
						public void run() {
							ResponseDTO rdto = TransactionsService.updateTransactionDate(mTxn.getId(), date, mTxn.isBankCc(), context);
							Message message = mHandler.obtainMessage(MyHandler.CMD_GOT_RESPONSE, rdto);
							mHandler.sendMessage(message);
						}
					}).start();
				}
			};
			// Date.getYear counts from 1900 while the picker takes a full year, so 1900 is added;
			// month and day are passed through as they are.
			dialog = new DatePickerDialog(this, dateListener, 1900 + date.getYear(), date.getMonth(), date.getDate());
			break;
			
		case DIALOG_EDIT_TAG:
            measureViewEdit.prop26 = "tag"+pageName;
            measureViewEdit.eVar26 = "tag"+pageName;
            measureViewSave.prop26 = "tag"+pageNameSave;
            measureViewSave.eVar26 = "tag"+pageNameSave;
            MintOmnitureTrackingUtility.track(measureViewEdit);
			// These three arrays are parallel to tags, so index i is tags.get(i) for its name, its
			// initial check and its id.
			final CharSequence[] items = new CharSequence[tags.size()]; 
			final boolean[] selectedItems = new boolean[tags.size()];
			// The builder marks rows by writing into this same array, and tagChecks keeps a
			// reference to it so that onPrepareDialog can reset it.
			tagChecks = selectedItems;
			final long[] tagIds = new long[tags.size()];
			Set<Long> tagIdsSet = txnTagIds();
			
			for (int i = 0; i < tags.size(); i++) {
				String name = tags.get(i).getName();
				final Long tagId = tags.get(i).getId();
				items[i] = name;
				selectedItems[i] = tagIdsSet.contains(tagId);
				tagIds[i] = tagId;
			}
			
			dialog = new AlertDialog.Builder(MintTransactionDetailActivity.this)
				.setTitle("Tags")
				.setMultiChoiceItems(items, selectedItems, new DialogInterface.OnMultiChoiceClickListener() {
				    // Nothing is needed here because the multi-choice list toggles selectedItems
				    // itself.
				    public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {

				    }
				})
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
                        measureViewSave.prop26 = measureViewSave.eVar26 = "tag" + pageNameSave;
                        MintOmnitureTrackingUtility.track(measureViewSave);
						// Worked through: tags with ids 4, 9 and 12 and checks true, false, true
						// give the list [4, 12], which replaces the transaction's tags.
						final List<Long> tagIdList = new ArrayList<Long>(); 
						for(int i=0; i < selectedItems.length; i++) {
							if(selectedItems[i]) {
							    tagIdList.add(tagIds[i]);
							}
						}
						mHandler.sendEmptyMessage(MyHandler.CMD_START_PROGRESS);
						new Thread(new Runnable(){ 
							@Override
							public void run() {
								ResponseDTO rdto = TransactionsService.updateTransactionTags(mTxn.getId(), tagIdList,mTxn.isBankCc(), MintTransactionDetailActivity.this);
								Message message = mHandler.obtainMessage(MyHandler.CMD_GOT_RESPONSE, rdto);
								mHandler.sendMessage(message);
							}
						}).start();
				    }
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {

    				}
                }).create();
			break;
		case DIALOG_PROGRESS:
			// This one is returned before the dismiss listener is set. Cancelling only hides it;
			// the worker keeps running, and its response is still handled.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Updating transaction ...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			return progressDialog;
		}

        // Only the edit dialogs reach here, and the progress dialog never does.
        if ( null != dialog )
        {
            dialog.setOnDismissListener(mDismissListener);
        }
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// This runs before every show, including the first, so each dialog opens with the values
		// mTxn holds now.
		switch(id) {
		case DIALOG_EDIT_TAG:
			List<TagDTO> tagsList = TransactionDao.getTags(this);
			// The rows of the tag dialog are rechecked by tag id against a fresh getTags list, as
			// the server's answer gives a transaction's tags by id alone. This relies on getTags
			// returning tags in the same order as when the dialog was built, because row i is
			// matched to list index i.
			boolean[] checked = new boolean[tagsList.size()];
			Set<Long> tagIdsSet = txnTagIds();
			
			for (int i = 0; i < tagsList.size(); i++) {
			    checked[i] = tagIdsSet.contains(tagsList.get(i).getId());
			}
			AlertDialog ad = (AlertDialog) dialog;
			ListView lv = ad.getListView();
			// Earlier checks are cleared first, in the list and in the array that its rows and OK
			// read, so tags removed from the transaction since the last show come up unchecked.
			lv.clearChoices();
			for (int i = 0; i < checked.length; i++) {
				lv.setItemChecked(i, checked[i]);
				tagChecks[i] = checked[i];
			}
			break;
			
		case DIALOG_DATE:
			Date date = mTxn.getDatePosted();
			((DatePickerDialog) dialog).updateDate(1900 + date.getYear(), date.getMonth(), date.getDate());
			break;
			
		case DIALOG_CHOOSE_CATEGORY:
			// setSelectedId returns the row of the transaction's category, and the list is
			// scrolled so that row sits 100 pixels below the top.
			final Long txnCategoryId = mTxn.getCategoryId();
			AlertDialog cad = (AlertDialog)dialog;
			final MintCategoryListAdapter adapter = (MintCategoryListAdapter)cad.getListView().getAdapter();
			int itemSelected = adapter.setSelectedId(txnCategoryId);
			cad.getListView().setSelectionFromTop(itemSelected, 100);
			break;
			

		case DIALOG_EDIT_DESC:
			((TextView)dialog.findViewById(R.id.txnEditDescription)).setText(mTxn.getDescription());
			break;
			
		case DIALOG_EDIT_NOTE:
			((TextView)dialog.findViewById(R.id.txnEditNote)).setText(mTxn.getUserNote());
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page view
		if ( null != mTxn){
        measureView.prop4 = "trans |mint:android";
        measureView.eVar4 = "trans |mint:android";
        String pageName = _accountTypeSource + "/trans/detail |mint:android";
        measureView.prop26 = pageName;
        measureView.eVar26 = pageName;
        measureView.prop8 = mTxn.getCategoryName();
        measureView.eVar8 = measureView.prop8;
        MintOmnitureTrackingUtility.track(measureView);
		}
	}

	/** The ids of the shown transaction's tags; none when it has no tag object. */
	private Set<Long> txnTagIds() {
		// The tag ids are collected into a set so that each dialog row can be checked by id in
		// constant time.
		List<TagDTO> dtos = mTxn.getTransactionTagDTO() == null ? new ArrayList<TagDTO>() : mTxn.getTransactionTagDTO().getTagDTOs();
		Set<Long> tagIdsSet = new HashSet<Long>();
		for(TagDTO dto : dtos) {
		    tagIdsSet.add(dto.getId());
		}
		return tagIdsSet;
	}

    @SuppressWarnings("unchecked")
    private ArrayList<Long> getTransactionIds(Bundle extras) {
        // An unchecked cast of whatever list the caller put in the extras; it gives null if the
        // key is absent.
        return (ArrayList) extras.get(MintConstants.BUNDLE_TXN_DETAIL_TXNID_LIST);
    }

    private class MyHandler extends Handler
    {
        /**
         * These are the what codes for messages posted by the dialogs and the worker threads;
         * handleMessage runs them on the activity's thread.
         */
        static final int CMD_START_PROGRESS = 0x101;
        static final int CMD_STOP_PROGRESS = 0x102;
        static final int CMD_GOT_RESPONSE = 0x103;

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case CMD_START_PROGRESS:
                    showDialog(DIALOG_PROGRESS);
                    break;
                case CMD_STOP_PROGRESS:
                    removeDialog(DIALOG_PROGRESS);
                    break;
                case CMD_GOT_RESPONSE:
                {
                    // The progress dialog is removed before the status is checked, so it goes away
                    // whatever the outcome.
                    removeDialog(DIALOG_PROGRESS);
                    ResponseDTO response = (ResponseDTO)msg.obj;
                    if(response.getStatus() == MintResponseStatus.TXN_UPDATE_SUCCESS) 
                    {
                        Toast.makeText(getApplicationContext(), "Transaction updated", Toast.LENGTH_LONG).show();
                        // On success the returned data becomes mTxn and the current child is
                        // refilled; statuses other than no connection only remove the progress
                        // dialog.
                        mTxn = (TransactionDTO)response.getData();
                        fillData(mTxn);
                    } 
                    else if (response.getStatus() == MintResponseStatus.NO_CONNECTION_DETECTED)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_connection_detected, Toast.LENGTH_LONG).show();
                    }
                }
                break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
    
	@Override
	public boolean onTouchEvent(MotionEvent event) {
            // Touches that no row consumed reach the detector here, so swipes on empty parts of
            // the screen also flip.
            if(gestureDetector.onTouchEvent(event))
                return true;
            return false;
	}

    @Override
    public void refreshActivity() 
    {
        Log.d("MintLog", " Calling refreshActivity on MintTxnDetails");
        // The transaction is reloaded from the DAO by id only when there is a transaction and the
        // user is logged in, and the reload goes into the current child.
        if ((mTxn != null) && (UserService.isLoggedIn(getApplicationContext())))
        {
            fillData(mTxn.getId());
        }
    }


    /**
     * Gesture detector class which is used for transaction detail view 
     */
    
    class TransactionDetailGestureDetector extends GestureDetector.SimpleOnGestureListener {
        /**
         * A swipe needs more than 120 pixels of horizontal travel and more than 200 pixels per
         * second of horizontal speed. For example, going from x=400 to x=250 at -900 px/s is 150 >
         * 120 and 900 > 200, so it counts as a swipe to the next transaction.
         */
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
				try {
		
					boolean flipToNext = false;
					Integer transactionPosition = null;
					
					// Right to left swipe 
					if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						txnDetailFlipper.setInAnimation(inFromRightAnimation());
	                    txnDetailFlipper.setOutAnimation(outToLeftAnimation());
						// Right to left moves to position + 1 and left to right moves to position
						// - 1; a fling that is too short or too slow leaves transactionPosition
						// null, and nothing moves.
						transactionPosition = transactionIdPosition.intValue() + 1;
						flipToNext = true;

					}  else if  (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						txnDetailFlipper.setInAnimation(inFromLeftAnimation());
	                    txnDetailFlipper.setOutAnimation(outToRightAnimation());		
	                    transactionPosition = transactionIdPosition.intValue() - 1;
					}
	                if (null != transactionPosition) {
	                	
	                	// Out-of-range targets are consumed without flipping. For example, swiping
	                	// back from position 0 gives -1, and the animations set above are never
	                	// played.
	                	if (transactionPosition < 0) {
	                		return true;
	                	}
	                	if (null == transactionIds || transactionPosition > (transactionIds.size() - 1) ) {
	                		return true;
	                	}
	                	Long transactionId = transactionIds.get(transactionPosition);
	                	// The position is stored only after the bounds checks pass, so a rejected
	                	// swipe leaves it unchanged.
	                	transactionIdPosition = transactionPosition;
	                	
	                	if (flipToNext) {
	                		// With exactly two children, showPrevious and showNext both land on
	                		// the other child, and fillData then writes the new transaction into
	                		// it.
	                		txnDetailFlipper.showPrevious();
	                	} else {
	                		txnDetailFlipper.showNext();
	                	}
	                	
	            		fillData(transactionId);
	                }
                        
	                return true;
                        
				} catch (Exception e) {
					// failures while flipping are ignored
				}
				return true;
			}

		
       /**
        * Each animation slides by one full parent width over 400 ms with an accelerating curve;
        * the in and out pairs move in the same direction, so the two children travel together.
        */
       private Animation inFromRightAnimation() {
                Animation inFromRight = new TranslateAnimation(
                                Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
                );
                inFromRight.setDuration(400L);
                inFromRight.setInterpolator(new AccelerateInterpolator());
                return inFromRight;
        }

        private Animation outToLeftAnimation() {
                Animation outtoLeft = new TranslateAnimation(
                                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
                );
                outtoLeft.setDuration(400L);
                outtoLeft.setInterpolator(new AccelerateInterpolator());
                return outtoLeft;
        }

        private Animation inFromLeftAnimation() {
                Animation inFromLeft = new TranslateAnimation(
                                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
                );
                inFromLeft.setDuration(400L);
                inFromLeft.setInterpolator(new AccelerateInterpolator());
                return inFromLeft;
        }
        private Animation outToRightAnimation() {
                Animation outtoRight = new TranslateAnimation(
                                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, +1.0f,
                                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
                );
                outtoRight.setDuration(400L);
                outtoRight.setInterpolator(new AccelerateInterpolator());
                return outtoRight;
        }


    }
    
}
