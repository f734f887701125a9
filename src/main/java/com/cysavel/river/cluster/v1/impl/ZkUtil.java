/*
 * Converts Properties to the standard properties text form and back. A parse error is logged, and
 * the Properties built so far is returned.
 */
package com.cysavel.river.cluster.v1.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZkUtil {
    private static Logger log = LoggerFactory.getLogger(ZkUtil.class);

    public static String toString(Properties props) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            // store writes an empty comment line and a timestamp comment before the entries, and
            // loading skips both as comments.
            props.store(os, "");
        } catch (IOException e) {

        }
        return os.toString();
    }

    public static Properties toProperties(String str) {
        final Properties properties = new Properties();
        try {
            properties.load(new StringReader(str));
        } catch (IOException e) {
            log.error("Error parsing properties", e);
        }
        return properties;
    }
}
