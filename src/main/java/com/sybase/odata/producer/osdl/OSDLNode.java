package com.sybase.odata.producer.osdl;

/**
 * A value on the OSDL parser's stack: a token's value or what a rule builds from its symbols.
 */
public abstract class OSDLNode {
}
