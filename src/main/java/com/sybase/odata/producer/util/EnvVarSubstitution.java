package com.sybase.odata.producer.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces each ${NAME} in a configuration value with the environment variable NAME; a name that
 * the environment lacks is left as written.
 */
public final class EnvVarSubstitution {
    /**
     * A name runs to the first closing brace and can't be empty, so ${} is left unmatched.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

    private EnvVarSubstitution() {
    }

    public static String substitute(String value) {
        Matcher matcher = VARIABLE.matcher(value);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String env = System.getenv(matcher.group(1));
            // quoteReplacement keeps a $ or backslash in the value from being read as a group
            // reference. An unset name puts back the whole ${NAME} text.
            matcher.appendReplacement(result, Matcher.quoteReplacement(env == null ? matcher.group() : env));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
