package com.sybase.odata.producer.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the Producer's configuration file and the options of each producer that it names.
 */
public final class ProducerConfig {
    private ProducerConfig() {
    }

    /**
     * Loads the "Option = value" lines of a configuration file.
     */
    public static Properties loadConfigFile(InputContext context, String configFile)
            throws ConfigException {
        Properties props = new Properties();
        // The stream is closed whether or not load succeeds. A failure to open already arrives as
        // a ConfigException from the context.
        try (InputStream in = context.open(configFile)) {
            // Properties.load accepts '=' or ':' with spaces around it, so "Option = value" yields
            // the key "Option".
            props.load(in);
        } catch (IOException ex) {
            throw new ConfigException(50004, ex.getLocalizedMessage());
        }
        return props;
    }

    /**
     * @return the comma-separated names of the Producers option, or null when it is absent
     */
    public static String[] getProducerNames(Properties props) throws ConfigException {
        String names = props.getProperty("Producers");
        if (names == null) {
            return null;
        }
        // "a, b" gives ["a", "b"] after trimming. split drops trailing empty strings, but "a,,b"
        // keeps an empty name in the middle.
        String[] producerNames = names.split(",");
        for (int ix = 0; ix < producerNames.length; ix++) {
            producerNames[ix] = producerNames[ix].trim();
        }
        return producerNames;
    }

    /**
     * Returns an option of one producer: "NAME.Option" for a named producer, "Option" otherwise.
     */
    public static String getOption(Properties props, String producerName, String option) {
        // For producer "P" and option "Model" the key is "P.Model". A named producer never falls
        // back to the unqualified key, and no ${NAME} substitution is done here.
        return props.getProperty(producerName == null ? option : producerName + "." + option);
    }

    /**
     * Returns an option that the producer can't do without.
     *
     * @throws ConfigException the option is missing
     */
    public static String getRequiredOption(Properties props, String producerName, String option)
            throws ConfigException {
        String value = getOption(props, producerName, option);
        if (value == null) {
            // The message names the full key that was looked up, such as "P.Model".
            throw new ConfigException(50030, producerName == null ? option : producerName + "." + option);
        }
        // Only required options get ${NAME} substitution. getOption and getServiceRoot return the
        // raw text.
        return EnvVarSubstitution.substitute(value);
    }

    /**
     * @return the path under which a producer is served: its ServiceRoot option, else /odata for
     *         the unnamed producer and /NAME for a named one
     */
    public static String getServiceRoot(Properties props, String producerName) {
        String root = getOption(props, producerName, "ServiceRoot");
        if (root == null) {
            // A producer "sales" without ServiceRoot is served at /sales.
            root = producerName == null ? "/odata" : "/" + producerName;
        }
        return root;
    }
}
