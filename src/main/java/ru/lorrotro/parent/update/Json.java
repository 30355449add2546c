/*
 * A strict reader for the two JSON documents the shell reads, app-config.json and latest.json
 * (RFC 8259). parseObject reads one whole document whose top level is an object: objects become
 * maps, arrays lists, strings are unescaped, true and false are Booleans and null is null. A number
 * without fraction or exponent that fits in a long becomes a Long, any other number a Double.
 * Malformed text, text after the document and a top level that is not an object throw JsonException.
 */
package ru.lorrotro.parent.update;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Разбор JSON без сторонних библиотек.
 */
public final class Json {

    /** Текст не является JSON-объектом. */
    public static final class JsonException extends Exception {

        public JsonException(String message) {
            super(message);
        }
    }

    /**
     * The whole document. pos is the index of the next unread character, a cursor that every
     * reader method moves past what it consumed, so the readers must run in grammar order on one
     * instance.
     */
    private final String text;
    private int pos;

    private Json(String text) {
        this.text = text;
    }

    /**
     * Разбирает документ, верхний уровень которого — объект.
     *
     * @throws JsonException текст не JSON, не объект или после документа что-то осталось
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseObject(String text) throws JsonException {
        // A null text is reported as JsonException, like any other unusable input, so callers
        // handle one exception type.
        if (text == null) {
            throw new JsonException("JSON: нет текста");
        }
        Json reader = new Json(text);
        reader.skipSpace();
        // The top-level check comes before any reading. peek gives '\0' on empty or all-blank
        // text, so "" and "[]" both fail here with the same message.
        if (reader.peek() != '{') {
            throw reader.error("ожидался объект");
        }
        // The cast holds because the character at pos is '{', so readValue can only take the
        // readObject branch.
        Map<String, Object> root = (Map<String, Object>) reader.readValue();
        reader.skipSpace();
        // Only whitespace may follow the document. For "{...} {}" the cursor stops at the second
        // brace, and the text is rejected.
        if (reader.pos != text.length()) {
            throw reader.error("лишний текст после документа");
        }
        return root;
    }

    /**
     * Skips leading whitespace and picks the reader by the first character. Each reader leaves pos
     * just past its value, and the end of text ('\0') falls to the error branch.
     */
    private Object readValue() throws JsonException {
        skipSpace();
        char c = peek();
        switch (c) {
            case '{':
                return readObject();
            case '[':
                return readArray();
            case '"':
                return readString();
            case 't':
                return literal("true", Boolean.TRUE);
            case 'f':
                return literal("false", Boolean.FALSE);
            case 'n':
                return literal("null", null);
            default:
                // A number must start with '-' or a digit, so "+1" or ".5" is rejected here.
                if (c == '-' || isDigit(c)) {
                    return readNumber();
                }
                throw error("неожиданный символ");
        }
    }

    /**
     * Entered with pos on '{'. A repeated key keeps its first place in the LinkedHashMap but takes
     * the later value. After a comma a key must follow, so {"a": 1,} fails with "ожидался ключ".
     */
    private Map<String, Object> readObject() throws JsonException {
        Map<String, Object> map = new LinkedHashMap<>();
        pos++;
        skipSpace();
        if (peek() == '}') {
            pos++;
            return map;
        }
        while (true) {
            skipSpace();
            if (peek() != '"') {
                throw error("ожидался ключ");
            }
            String key = readString();
            skipSpace();
            expect(':');
            map.put(key, readValue());
            skipSpace();
            // Any separator other than a comma must be the closing brace, so two members without a
            // comma between them fail here.
            if (peek() != ',') {
                expect('}');
                return map;
            }
            pos++;
        }
    }

    /**
     * Entered with pos on '['. After a comma readValue runs at once, so in "[1,]" it meets ']' and
     * fails as an unexpected character.
     */
    private List<Object> readArray() throws JsonException {
        List<Object> list = new ArrayList<>();
        pos++;
        skipSpace();
        if (peek() == ']') {
            pos++;
            return list;
        }
        while (true) {
            list.add(readValue());
            skipSpace();
            if (peek() != ',') {
                expect(']');
                return list;
            }
            pos++;
        }
    }

    /**
     * Entered with pos on the opening quote, and returns with pos past the closing one. Raw
     * characters below 0x20, such as a literal tab, are rejected, so control characters must
     * arrive escaped.
     */
    private String readString() throws JsonException {
        pos++;
        StringBuilder out = new StringBuilder();
        while (true) {
            if (pos >= text.length()) {
                throw error("строка не закрыта");
            }
            char c = text.charAt(pos++);
            if (c == '"') {
                return out.toString();
            }
            if (c < 0x20) {
                throw error("управляющий символ в строке");
            }
            if (c != '\\') {
                out.append(c);
                continue;
            }
            // A backslash at the very end yields '\0'. That matches no case, so it is reported as
            // a bad escape rather than an unclosed string.
            char escape = pos < text.length() ? text.charAt(pos++) : '\0';
            switch (escape) {
                case '"':
                case '\\':
                case '/':
                    out.append(escape);
                    break;
                case 'b':
                    out.append('\b');
                    break;
                case 'f':
                    out.append('\f');
                    break;
                case 'n':
                    out.append('\n');
                    break;
                case 'r':
                    out.append('\r');
                    break;
                case 't':
                    out.append('\t');
                    break;
                case 'u':
                    out.append(readHexChar());
                    break;
                default:
                    throw error("неверная escape-последовательность");
            }
        }
    }

    /** Четыре hex-цифры после «u» в escape-последовательности. */
    private char readHexChar() throws JsonException {
        // Four characters must remain after the 'u', which keeps every charAt in the loop inside
        // the text.
        if (pos + 4 > text.length()) {
            throw error("неполная \\u-последовательность");
        }
        int code = 0;
        for (int i = 0; i < 4; i++) {
            int digit = "0123456789abcdef".indexOf(Character.toLowerCase(text.charAt(pos++)));
            if (digit < 0) {
                throw error("неверная \\u-последовательность");
            }
            code = code * 16 + digit;
        }
        return (char) code;
    }

    /**
     * Consumes an optional minus, then a lone 0 or a run of digits, an optional fraction and an
     * optional exponent. After a leading 0 no more digits are read. So in "01" the number ends as
     * 0, and the caller fails on the '1'.
     */
    private Object readNumber() throws JsonException {
        int start = pos;
        if (peek() == '-') {
            pos++;
        }
        if (peek() == '0') {
            pos++;
        } else if (!skipDigits()) {
            throw error("неверное число");
        }
        boolean integral = true;
        if (peek() == '.') {
            pos++;
            integral = false;
            if (!skipDigits()) {
                throw error("неверное число");
            }
        }
        if (peek() == 'e' || peek() == 'E') {
            pos++;
            integral = false;
            if (peek() == '+' || peek() == '-') {
                pos++;
            }
            if (!skipDigits()) {
                throw error("неверное число");
            }
        }
        String number = text.substring(start, pos);
        // Only a plain integer becomes a Long. "24.0" and "2e1" become Doubles even though their
        // values are whole.
        if (integral) {
            try {
                return Long.parseLong(number);
            } catch (NumberFormatException e) {
                // Целое вне long — становится Double
            }
        }
        // The text already matched the grammar above, so this parse gets a well-formed number. An
        // integer beyond long, such as twenty nines, lands here and becomes an approximate Double.
        return Double.parseDouble(number);
    }

    /**
     * Requires the whole word at pos, so "tru" fails here. Text right after a complete word is
     * left for the caller to reject.
     */
    private Object literal(String word, Object value) throws JsonException {
        if (!text.startsWith(word, pos)) {
            throw error("неожиданный символ");
        }
        pos += word.length();
        return value;
    }

    /**
     * Returns whether at least one digit was consumed. The number grammar needs that after the
     * sign, after the point and in the exponent.
     */
    private boolean skipDigits() {
        int start = pos;
        while (isDigit(peek())) {
            pos++;
        }
        return pos > start;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private void expect(char c) throws JsonException {
        if (peek() != c) {
            throw error("ожидался «" + c + "»");
        }
        pos++;
    }

    /**
     * Skips only the four whitespace characters JSON allows. Any other blank, such as a
     * non-breaking space, stops here and then fails as unexpected.
     */
    private void skipSpace() {
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                return;
            }
            pos++;
        }
    }

    /** Текущий символ; {@code '\0'} — текст кончился. */
    private char peek() {
        return pos < text.length() ? text.charAt(pos) : '\0';
    }

    /**
     * The position in the message is the cursor at the moment of failure. Inside strings that is
     * already one past the offending character.
     */
    private JsonException error(String message) {
        return new JsonException("JSON: " + message + " (позиция " + pos + ")");
    }
}
