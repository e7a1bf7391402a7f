/*
 * Gradle plugin that registers a 'selenium' extension, and once the build script has been
 * evaluated configures every SeleniumTest task from it. Each such task gets the extension's system
 * properties and one spawn process per configured command.
 */
package com.brabetro.gradle.selenium

import com.brabetro.gradle.spawn.SpawnPlugin
import org.gradle.api.Plugin
import org.gradle.api.Project

class SeleniumBasePlugin implements Plugin<Project> {
	static final String CONFIGURATION_NAME = 'selenium'
	static final String SELENIUM_MAVEN_GROUP = 'org.seleniumhq.selenium'
	static final String SELENIUM_MAVEN_ARTIFACT_JAVA = 'selenium-java'
	static final String SELENIUM_JAVA_DEFAULT_VERSION = '2.53.0'
	
	void apply(Project project) {
		project.plugins.apply(SpawnPlugin)
		SeleniumProjectExtension selExt = project.extensions.create('selenium', SeleniumProjectExtension, project)
		
		addConfiguration(project)
		configureSeleniumTestTasks(project, selExt)
	}
	

	private void addConfiguration(Project project) {
		project.configurations.create(CONFIGURATION_NAME)
		// the version is read once the build script has set it
		project.afterEvaluate {
			String version = project.selenium.seleniumJavaVersion ?: SELENIUM_JAVA_DEFAULT_VERSION
			project.dependencies.add(CONFIGURATION_NAME, "${SELENIUM_MAVEN_GROUP}:${SELENIUM_MAVEN_ARTIFACT_JAVA}:${version}")
		}
	}
	/**
	 * Configure the Selenium test tasks once the project has been evaluated
	 * @param project this project
	 */
	private void configureSeleniumTestTasks(Project project, SeleniumProjectExtension selExt) {
		// Deferred to afterEvaluate so that values set in the build script are in the extension
		// before they are copied. selExt.afterEvaluate() runs before any task reads them.
		project.afterEvaluate {
			selExt.afterEvaluate()
			project.tasks.withType(SeleniumTest) {
				// also add all the properties
				configure {
					project.selenium.getSystemProperties().each { k, v ->
						systemProperty k, v
					}
					// spawn a process for every configured command
					spawn { s ->
						selExt.getCommands().each { cmd ->	
							s.process {
								//configure the process
								command = cmd.getCommand()
								ready = cmd.getReady()
							}
						}
					}
				}
			}
		}
	}
}
