package app.util;

public abstract class MaskUtils {

    /**
     * Formats the digits of value against mask, where '#' takes the next digit and any other
     * character is copied literally. For example "12345678901" with "###.###.###-##" gives
     * "123.456.789-01".
     */
    public static String applyMask(String value, String mask) {

        value = MaskUtils.digitsOnly(value);

        char[] maskChars = mask.toCharArray();

        String maskedValue = "";

        int i = 0;

        for (char m : maskChars) {

            // A literal is copied only while value has digits, so an empty value writes nothing
            // but the leading literals. It stops at the first '#'.
            if (m != '#' && value.length() > 0) {
                // Se o caractere da mascara não é uma variavel  da mascara,
                // a variavel acima cuidará de colocar o sinal na string e seguir em frente
                maskedValue += m;
            } else {
                // When the digits run out, charAt throws and the loop ends, so a short input gives
                // a truncated result, e.g. "12345" with the mask above gives "123.45".
                try {
                    // Concatenando enquanto houverem números
                    maskedValue += value.charAt(i);
                    i++;
                } catch (Exception e) {

                    // Se não houverem maiors números para contatenar
                    // retornará a string maskedValue
                    break;
                }
            }
        }

        return maskedValue;
    }

    /**
     * Removes every character that is not an ASCII digit, so "(11) 9-87" becomes "11987".
     */
    public static String digitsOnly(String value) {
        return value.replaceAll("[^0-9]", "");
    }
}
