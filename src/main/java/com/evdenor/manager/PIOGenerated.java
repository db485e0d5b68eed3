package com.evdenor.manager;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks methods whose code is generated.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
@interface PIOGenerated {
}
