package androidx.transition;

import android.view.ViewGroup;

import java.util.ArrayList;

public final class Lu4e28Iillll_2 extends u3007o80u30078O_2 {

    public final lIil1Iu4e28L_2 丨i;
    public final LlI1Llu4e28.u4e28i_2 OoO;

    public Lu4e28Iillll_2(lIil1Iu4e28L_2 owner, LlI1Llu4e28.u4e28i_2 runningTransitions) {
        this.丨i = owner;
        this.OoO = runningTransitions;
    }

    @Override
    public final void iI丨l丨丨(O8oOu30078Ou30078_2 transition) {
        // The owner's scene root is the key for the list of running transitions. This transition
        // is removed from that list, then this listener is passed back to the transition.
        ViewGroup sceneRoot = 丨i.yfsb8ugpi08;
        ((ArrayList) OoO.getOrDefault(sceneRoot, null)).remove(transition);
        transition.lIil1I丨L(this);
    }

}
