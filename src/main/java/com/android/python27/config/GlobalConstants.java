/*
 * Interface fields are implicitly public static final, so any class can read these fixed names
 * directly: the bundled archive files, the main script, a display name, the log tag and a package
 * string.
 */
package com.android.python27.config;

public interface GlobalConstants {

    public static final String PYTHON_ZIP_NAME = "python_27.zip";
    public final static String PYTHON_EXTRAS_ZIP_NAME = "python_extras_27.zip";
    public final static String PYTHON_PROJECT_ZIP_NAME = "my_python_project.zip";
    public final static String PYTHON_MAIN_SCRIPT_NAME = "hello.py";
    public final static String LOCAL_ZIP_NAME = "my_local.zip";

    public final static String PYTHON_NICE_NAME = "Python 2.7.2";
    public final static String LOG_TAG = "PythonAPK";

    public final static String PACKAGE_NAME = "com.ixrolor.mi";

}
