package com.sybase.odata.producer.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The context in which the Producer opens its input files: names may hold ${NAME} environment
 * variables, and a file that can't be opened is a configuration error.
 */
public final class InputContext {
    private InputContext() {
    }

    public static InputContext newContext() {
        return new InputContext();
    }

    /**
     * Opens a file named in the configuration.
     *
     * @param fileName the file's name, before environment variables are substituted
     * @return the file's content
     * @throws ConfigException the file can't be opened
     */
    public InputStream open(String fileName) throws ConfigException {
        try {
            // Substitution comes before opening, so ${HOME}/model.osdl opens under that variable's
            // directory.
            return new FileInputStream(EnvVarSubstitution.substitute(fileName));
        } catch (IOException ex) {
            // A file that is missing or can't be read becomes message 50004 with the system's
            // text.
            throw new ConfigException(50004, ex.getLocalizedMessage());
        }
    }
}
