/*
 * Declares a Gradle Test task type for Selenium runs that keeps all of Test's behavior.
 */
package com.brabetro.gradle.selenium

import org.gradle.api.tasks.testing.Test

/**
 * The Test class for Selenium.
 *
 */
public class SeleniumTest extends Test {

    /**
     * The looked-up project is discarded, so no settings are added to the task.
     */
    public SeleniumTest() {
        // Looks up the owning project while the task is built
        getProject()
    }
}
