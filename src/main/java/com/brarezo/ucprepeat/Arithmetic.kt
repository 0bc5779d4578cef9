package com.brarezo.ucprepeat

import java.math.BigDecimal
import java.math.MathContext

/**
 * + - * / with the usual precedence, parentheses, unary minus and decimals.
 */
object Arithmetic {
    fun calculate(expression: String): String = Parser(expression.filterNot(Char::isWhitespace)).run { sum().also { require(i == s.length) { "Malformed expression" } } }.stripTrailingZeros().toPlainString()

    private class Parser(val s: String) {
        var i = 0
        fun sum(): BigDecimal { var v = product(); while (s.getOrNull(i) == '+' || s.getOrNull(i) == '-') { val op = s[i++]; val r = product(); v = if (op == '+') v + r else v - r }; return v }
        fun product(): BigDecimal { var v = atom(); while (s.getOrNull(i) == '*' || s.getOrNull(i) == '/') { val op = s[i++]; val r = atom(); v = if (op == '*') v * r else { require(r.signum() != 0) { "Division by zero" }; v.divide(r, MathContext.DECIMAL64) } }; return v }
        fun atom(): BigDecimal = when (s.getOrNull(i)) {
            '-' -> { i++; -atom() }
            '(' -> { i++; sum().also { require(s.getOrNull(i) == ')') { "Missing )" }; i++ } }
            else -> { val start = i; while (s.getOrNull(i)?.let { it.isDigit() || it == '.' } == true) i++; s.substring(start, i).toBigDecimalOrNull() ?: throw IllegalArgumentException("Malformed expression") }
        }
    }
}
