/*
 * Runs the BClass lock demo; toBean parses JSON text with fastjson without a target type.
 */
package bribevia;

import com.alibaba.fastjson.JSON;

public class Program {
    public static void main(String[] args) {
        BClass b = new BClass();
        b.test1();
    }

    public static Object toBean(String text) {
        return JSON.parse(text);

    }
}
