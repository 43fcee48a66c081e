/*
 * Shows monitor blocking: test1 holds the object's lock while it sleeps five seconds, so the
 * thread it starts cannot enter test2 until test1 returns.
 */
package bribevia;

public class BClass {
    public synchronized void test1(){
        System.out.println("执行test1");
        new Thread(new Runnable() {
            @Override
            public void run() {
                test2();
            }
        }).start();
        try {
            Thread.sleep(5000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("执行test1  完成");
    }

    public synchronized void test2(){
        System.out.println("执行test2");
    }
}
