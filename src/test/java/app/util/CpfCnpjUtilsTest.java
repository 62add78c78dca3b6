/*
 * Checks the CPF and CNPJ check-digit validators on fixed digit strings: valid numbers pass, while
 * a changed check digit, repeated digits, mask characters and the wrong length fail. Runs on the
 * plain JVM runner, with no Android classes involved.
 */
package app.util;

import static org.junit.Assert.*;

import org.junit.Test;

/** The CPF and CNPJ check digits every client form and the CPF/CNPJ prompt rest on. */
public class CpfCnpjUtilsTest {

    @Test
    public void cpfCheckDigits() {
        assertTrue(CpfCnpjUtils.isValidCpf("12345678909"));
        assertTrue(CpfCnpjUtils.isValidCpf("98765432100"));   // remainder below 2 gives digit 0
        assertFalse(CpfCnpjUtils.isValidCpf("12345678900"));  // second digit wrong
        assertFalse(CpfCnpjUtils.isValidCpf("12345678919"));  // first digit wrong
        assertFalse(CpfCnpjUtils.isValidCpf("11111111111"));  // all equal
        assertFalse(CpfCnpjUtils.isValidCpf("123.456.789-09")); // masked: callers strip it first
        // Ten digits, one short of a CPF, is refused on length alone.
        assertFalse(CpfCnpjUtils.isValidCpf("1234567890"));
    }

    @Test
    public void cnpjCheckDigits() {
        assertTrue(CpfCnpjUtils.isValidCnpj("11222333000181"));
        assertFalse(CpfCnpjUtils.isValidCnpj("11222333000182"));
        assertFalse(CpfCnpjUtils.isValidCnpj("11222333000191"));
        assertFalse(CpfCnpjUtils.isValidCnpj("00000000000000"));
        // A valid 11-digit CPF is refused as a CNPJ, which needs 14 digits.
        assertFalse(CpfCnpjUtils.isValidCnpj("12345678909"));
    }
}
