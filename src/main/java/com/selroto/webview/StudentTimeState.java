/*
 * Slot time states sent to the scoring screen as ints: In 0, Before 1, Out 2.
 */
package com.selroto.webview;

public enum StudentTimeState {
    In(0),

    //Starting
    Before(1),

    //End
    Out(2);

    private int iSet;

    StudentTimeState(int iValue){
        iSet = iValue;
    }

    public int Get(){
        return iSet;
    }
}
