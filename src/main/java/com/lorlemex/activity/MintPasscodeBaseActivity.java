package com.lorlemex.activity;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lorlemex.R;
import com.lorlemex.activity.base.MintBaseActivity;

/**
 * Shared behaviour for screens that take a four-digit passcode in four separate fields.
 */
public abstract class MintPasscodeBaseActivity extends MintBaseActivity implements View.OnKeyListener
{
	// The purpose of the following constants is to determine the "next" passcode field that should receive focus following an action
	// being completed on another KeyListener.  For example,if the user has completed typing a "3" into the "passcode03" EditText Field,
	// the application should call a routine that will retrieve the "next" EditText field (passcode04) and call that field's requestFocus()
	// routine to pursue an expected data entry experience.
	protected final static int NEXT_FIELD_OPTION = 1;	
	protected static int PREVIOUS_FIELD_OPTION = 0;

    /*
     * Routine clears the contents of each of the four password fields and resets their NumberKeyListeners.
     */
    protected void clearAllFields( )
    {
    	clearField( this.passcodeField(0) );
    	clearField( this.passcodeField(1) );
    	clearField( this.passcodeField(2) );
    	clearField( this.passcodeField(3) );
    }
    
    
    /*
     * Routine clears a TextView and resets its digit-only key listener.
     * @param field The passcode field to clear.
     */
    protected void clearField(TextView field)
    {
    	field.setText( "" );		// Clear the TextField

    	// Reset the NumberKeyListener
    	
    	field.setInputType(InputType.TYPE_CLASS_PHONE|InputType.TYPE_TEXT_VARIATION_PASSWORD);
    	// The field accepts only the digits 0 to 9, entered as a masked phone-class input.
    	field.setKeyListener(new NumberKeyListener()
    	{
    		@Override
    		// Setup list of acceptable input characters
    		protected char[] getAcceptedChars()
    		{
    			final char[] numbers = { '1','2','3','4','5','6','7','8','9','0'};
    			return numbers;
    		}

    		@Override
    		// Setup Input Types Accepted
    		public int getInputType()
    		{
    			return InputType.TYPE_CLASS_PHONE|InputType.TYPE_TEXT_VARIATION_PASSWORD;
    		}
    	});
    }
    
    
    /*
     *  Retrieve correct EditText field for passcode entry/reset by entering the current field in the tab-order ("passcode01", "passcode02", etc.) as well as the direction
     *  the user is moving (next, previous).
     */
    protected TextView fieldWithOptions( TextView curField, int option )
    {
    	TextView returnField;
    	
    	returnField = curField;
    	
    	// At either end there is nowhere to move, so the current field is returned: previous from
    	// the first field, next from the last. Any option other than 0 or 1 also returns the
    	// current field.
    	if( curField.equals(passcodeField(0)) && option == NEXT_FIELD_OPTION )
    	{
    		returnField = passcodeField(1);
    	}
    	
    	if( curField.equals(passcodeField(1)) )
    	{
    		if( option == PREVIOUS_FIELD_OPTION )
    		{
    			returnField = passcodeField(0);
    		}
    		else if( option == NEXT_FIELD_OPTION )
    		{
    			returnField = passcodeField(2);
    		}
    	}
    	
    	if( curField.equals(passcodeField(2)) )
		{
			if( option == PREVIOUS_FIELD_OPTION )
			{
				returnField = passcodeField(1);
			}
			else if( option == NEXT_FIELD_OPTION )
			{
				returnField = passcodeField(3);
			}
		}
    	
    	if( curField.equals(passcodeField(3)) && option == PREVIOUS_FIELD_OPTION )
    	{
    		returnField = passcodeField(2);
    	}
    	
    	return returnField;
    }
    
    @Override
    public abstract boolean onKey(View v, int keyCode, KeyEvent event);

    /**
     * Returns the passcode field at the given position (0 to 3), or null for any other position.
     */
    protected TextView passcodeField( int position )
    {
		// Callers that pass a position outside 0 to 3 get null and will fail on first use.
		TextView returnElement = null;
    	
    	switch( position )
    	{
	    	case 0:
	    		returnElement = (TextView)findViewById(R.id.passcode01);
	    		break;
	    	case 1:
	    		returnElement = (TextView)findViewById(R.id.passcode02);
	    		break;
	    	case 2:
	    		returnElement = (TextView)findViewById(R.id.passcode03);
	    		break;
	    	case 3:
	    		returnElement = (TextView)findViewById(R.id.passcode04);
	    		break;
    	}
    	
    	return returnElement;
    }
    
    /**
     * Method constructs the Passcode String based on the input received in the passcodeField(x) methods.
     */
    protected String passcodeString()
    {
    	String field01Content = passcodeField( 0 ).getText().toString();
    	String field02Content = passcodeField( 1 ).getText().toString();
    	String field03Content = passcodeField( 2 ).getText().toString();
    	String field04Content = passcodeField( 3 ).getText().toString();
    	
    	// The fields are joined in order. An empty field adds nothing, so an incomplete entry
    	// yields a string shorter than four characters.
    	return new String( field01Content + field02Content + field03Content + field04Content );
    }
    
    @Override
    public void refreshActivity()
    {
    	// Nothing to refresh on a passcode screen.
    }
    
    /**
     * Method is called by descendant classes to configure each of the four passcode entry fields.
     * @param fieldIndexFinal Position of the passcode field (0 to 3).
     */
    protected void setupPasscodeField( final int fieldIndexFinal )
    {
		final TextView field = passcodeField( fieldIndexFinal );
		field.setOnKeyListener( this );
		// The password transformation masks each digit once it has been typed.
		field.setTransformationMethod( PasswordTransformationMethod.getInstance() );
		field.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				// If the password transformation has been removed from the field, restore it.
				if( !(MintPasscodeBaseActivity.this.passcodeField( fieldIndexFinal ).getTransformationMethod() instanceof PasswordTransformationMethod) )
				{
					MintPasscodeBaseActivity.this.passcodeField( fieldIndexFinal ).setTransformationMethod( PasswordTransformationMethod.getInstance() );
				}
				
				// Focus moves on only after exactly one digit; on the last field fieldWithOptions
				// returns that same field.
				if( MintPasscodeBaseActivity.this.validateCodeString(s) )						// Check to make sure the string contains only 1234567890
				{
					// Move to the next field on the list.
					MintPasscodeBaseActivity.this.fieldWithOptions(field,NEXT_FIELD_OPTION).requestFocus();
				}
				else
				{
					// Any other non-empty content, such as "12", clears the field. The clear
					// triggers this listener again with an empty string, which stops here without
					// looping.
					if( s.length() != 0 )
					{
						MintPasscodeBaseActivity.this.clearField( field );		// Clear the contents of the passcode field and reset its key listener.
					}
				}
			}
	
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
    }

    /**
     * Method is used to determine if the string the user entered was a single 1234567890 digit or not.
     */
    protected boolean validateCodeString( CharSequence input )
    {

    	// Return false unless exactly one character was entered
    	if( input.length() != 1 )
    	{
    		// An empty field or more than one character is rejected.
    		return false;
    	}
    	
    	// Return true only if the character is one of "1234567890"
    	if( input.toString().equals("1") || input.toString().equals("2") || input.toString().equals("3") || input.toString().equals("4") ||
    		input.toString().equals("5") || input.toString().equals("6") || input.toString().equals("7") || input.toString().equals("8") ||
    		input.toString().equals("9") || input.toString().equals("0") )
    	{
    		return true;
    	}
    	
    	return false;
    }
}
