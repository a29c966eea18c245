package com.quabelix.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a class whose names an obfuscator must keep.
 */
@Documented
@Target(ElementType.TYPE)
public @interface NoObfuscation {
}
