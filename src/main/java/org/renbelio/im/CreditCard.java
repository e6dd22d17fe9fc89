package org.renbelio.im;

/**
 * A card number found in a chat text and its type (one of the CreditCardValidation.TYPE_
 * constants, 0 when unknown). CreditCardValidation masks the span of the text that runs from the
 * card's first two digits to its last two, using the format given here.
 */
public class CreditCard
{
	private String cardNumber;
	private int type;

	public String getCardNumber()
	{
		return cardNumber;
	}

	public void setCardNumber(String cardNumber)
	{
		this.cardNumber = cardNumber;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	/**
	 * The first two digits, which mark where the number starts in the text.
	 */
	public String getInit()
	{
		return cardNumber.substring(0, 2);
	}

	/**
	 * The last two digits, which mark where the number ends in the text.
	 */
	public String getEnd()
	{
		return cardNumber.substring(cardNumber.length() - 2);
	}

	/**
	 * Mask format for the type's length: every digit is hidden (x) except the last four (#). For
	 * example a Visa card gets "xxxxxxxxxxxx####".
	 */
	public String getFormat()
	{
		int length = CreditCardValidation.getTypeLength(type);
		StringBuilder format = new StringBuilder();
		for (int i = 0; i < length - 4; i++)
			format.append('x');
		format.append("####");
		return format.toString();
	}
}
