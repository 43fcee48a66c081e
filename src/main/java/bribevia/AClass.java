/*
 * Reflectively looks up its own test(Session) method when constructed and prints the parameter
 * count, the parameter types and whether the first parameter type is an AMessage subtype.
 * serialize prints any object as fastjson JSON.
 */
package bribevia;

import com.alibaba.fastjson.JSON;

import bribevia.network.AMessage;
import bribevia.network.Session;

import java.lang.reflect.Method;
import java.util.Arrays;

public class AClass {
    public String name = "效力";
    public AClass(){
        try {
            Method m = this.getClass().getDeclaredMethod("test",Session.class);
            System.out.println("参数个数： " + m.getParameterCount());
            Class[] classes = m.getParameterTypes();
            System.out.println(Arrays.toString(classes));
            // Session is the type tested here, so the printed flag shows whether Session extends
            // AMessage.
            boolean isOk = AMessage.class.isAssignableFrom(classes[0]);
            System.out.println("((Class<? extends AMessage>)classes[0] == null： " + isOk);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void serialize(Object obj){
        System.out.println(JSON.toJSONString(obj));
    }

    public void test(Session session){

    }
}
