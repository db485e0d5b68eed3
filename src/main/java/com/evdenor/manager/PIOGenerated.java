package com.evdenor.manager;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks methods that coverage reports leave out: JaCoCo skips methods that carry a class-retained
 * annotation whose name contains "Generated".
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
@interface PIOGenerated {
}
