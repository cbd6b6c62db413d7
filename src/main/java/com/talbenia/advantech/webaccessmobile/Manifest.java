/*
 * Declares one permission-name constant for the Baidu push info provider.
 */
package com.talbenia.advantech.webaccessmobile;

public final class Manifest {

    public static final class permission {
        public static final String webaccessmobile = "baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.webaccess.advantech.webaccessmobile";
    }
}
