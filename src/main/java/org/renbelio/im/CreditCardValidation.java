/*
 * Masks a card number found in chat text. hideCreditCardOnConversation takes the candidate number
 * from getCardNumberFromString and tags it with a type from the three patterns. It then splices
 * the output of maskCardNumber back into the message in place of the original digits. Text without
 * a candidate is returned unchanged.
 */
package org.renbelio.im;

import java.util.regex.Pattern;

public class CreditCardValidation {

	public static final Pattern VISA_PATTERN = Pattern.compile("^4[0-9]{12}(?:[0-9]{3})?$");
	public static final Pattern MASTER_PATTERN = Pattern.compile("^5[1-5][0-9]{14}$");
	public static final Pattern AMEX_PATTERN = Pattern.compile("^3[47][0-9]{13}$");

	public static final String VISA_PATTERN_STR = "^4[0-9]{12}(?:[0-9]{3})?$";
	public static final String MASTER_PATTERN_STR = "^5[1-5][0-9]{14}$";
	public static final String AMEX_PATTERN_STR = "^3[47][0-9]{13}$";

	public static final int VISA_LENGTH = 16;
	public static final int MASTER_LENGTH = 16;
	public static final int AMEX_LENGTH = 15;

	public static final int TYPE_VISA = 1;
	public static final int TYPE_MC = 2;
	public static final int TYPE_AMEX = 3;

	/**
	 * Unknown type codes fall back to 20.
	 */
	public static int getTypeLength(int type) {

		if (type == TYPE_VISA)
			return VISA_LENGTH;
		if (type == TYPE_MC)
			return MASTER_LENGTH;
		if (type == TYPE_AMEX)
			return AMEX_LENGTH;

		return 20;

	}

	/**
	 * Identifico los numeros de tarjetas en el texto y los cambio por x
	 */
	public static String hideCreditCardOnConversation(String message) {

		String or = message;
		CreditCard cc = new CreditCard();
		String card = getCardNumberFromString(message);
		// No run of more than 12 digits was found.
		if (card.isEmpty()) {
			return or;
		}

		// The patterns differ in their leading digit, so at most one of them sets the type; if
		// none matches, the type stays at the CreditCard default.
		if (card.matches(VISA_PATTERN_STR))
			cc.setType(TYPE_VISA);

		if (card.matches(MASTER_PATTERN_STR))
			cc.setType(TYPE_MC);

		if (card.matches(AMEX_PATTERN_STR))
			cc.setType(TYPE_AMEX);

		cc.setCardNumber(card);
		try {
			int init = message.indexOf(cc.getInit());
			int end = message.lastIndexOf(cc.getEnd());

			String s = maskCardNumber(cc);

			// Replaces the text from the first occurrence of cc.getInit() up to two characters
			// past the last occurrence of cc.getEnd(), with a space on each side of the mask. Any
			// exception is printed, and the message is then returned as it came in.
			message = message.substring(0, init) + " " + s + " " + message.substring(end + 2);
			if (message == null) {
				return or;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return message;

	}

	// los numeros de tarjetas pueden o no tener espacios
	private static String getCardNumberFromString(String message) {
		String card = "";
		try {
			// Spaces, dashes, dots, colons, semicolons and 'x' are removed first, so "4111
			// 1111-1111.1111" joins into one run. Every other non-digit becomes a split point, and
			// the last run longer than 12 digits wins.
			String[] digitRuns = message.replace(" ", "").replace("-", "").replace(".", "").replace(":", "")
					.replace(";", "").replace("x", "").replaceAll("[^0-9]", "<").split("<");
			for (int i = 0; i < digitRuns.length; i++) {
				if (digitRuns[i] != null && !digitRuns[i].isEmpty() && digitRuns[i].length() > 12) {
					System.out.println("CARD : " + digitRuns[i].length() + " digits");
					card = digitRuns[i];
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return card;
	}

	private static String maskCardNumber(CreditCard cc) {
		String out = "";
		String tarj = cc.getCardNumber();
		String fmt = cc.getFormat();

		if (tarj == null || tarj.isEmpty())
			return out;

		try {
			tarj = tarj.replace(" ", "");
			tarj = tarj.replace("-", "");
			tarj = tarj.replace(".", "");
		} catch (Exception e) {

		}

		try {
			Double.parseDouble(tarj);
		} catch (Exception e) {

			return tarj;
		}

		if (tarj.length() < 12) {

			return tarj;
		}

		int pos = 0;
		StringBuilder sb = new StringBuilder();

		try {
			// Walks the format: '#' copies the next digit, 'x' writes x and skips a digit, and any
			// other character is copied as is. For example, format "##xx" over 4111 gives "41xx".
			// If the format asks for more digits than exist, the text built so far is returned.
			for (int i = 0; i < fmt.length(); i++) {
				char c = fmt.charAt(i);
				if (c == '#') {
					c = tarj.charAt(pos);
					pos++;
					sb.append(c);
				} else if (c == 'x') {
					sb.append(c);
					pos++;
				} else {
					sb.append(c);
				}

			}
		} catch (Exception e) {

		}

		return sb.toString();

	}

}
