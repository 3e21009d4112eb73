/*
 * Restricts text fields to hex or decimal digits through the character set that NumberKeyListener
 * checks each key against. The set is chosen by the type given once at construction.
 */
package ft.ui;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/**
 * Key listener for the number fields: HEX lets in 0-9, a-f and A-F, DEX only 0-9.
 */
public class FTNumberKeyListener extends NumberKeyListener
{
	public static enum NUM_TYPE {
		HEX, DEX
	}

	private static final char[] HEX_CHARS = "0123456789abcdefABCDEF".toCharArray();
	private static final char[] DEX_CHARS = "0123456789".toCharArray();

	private NUM_TYPE m_Type;

	public FTNumberKeyListener(NUM_TYPE type)
	{
		m_Type = type;
	}

	@Override
	protected char[] getAcceptedChars()
	{
		// Any type other than HEX, null included, gets the decimal set.
		return (NUM_TYPE.HEX == m_Type) ? HEX_CHARS : DEX_CHARS;
	}

	@Override
	public int getInputType()
	{
		// Hex digits need letters, so only the decimal type asks for the number keyboard.
		return (NUM_TYPE.HEX == m_Type) ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_NUMBER;
	}
}
