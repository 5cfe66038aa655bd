/*
 * Pure tick-timeline and geometry helpers: ages in ticks map to the freeze window, five strike
 * ticks and eased 0..1 curves. Aim and contact vectors map to strike positions around the target.
 * Every curve goes through smooth, a clamped smoothstep.
 */
package dev.bigbang;

import net.minecraft.class_243;

public final class TimeSkipMath {
    /**
     * Strikes fall at ages 38, 50, 62, 74 and 86.
     */
    public static final int FREEZE = 10, FIRST_STRIKE = 38, STRIKE_GAP = 12, STRIKES = 5, RETURN = 100, END = 140;
    private TimeSkipMath() {}
    public static double clamp(double p){return Math.max(0,Math.min(1,p));}
    public static double smooth(double p){p=clamp(p);return p*p*(3-2*p);}
    /**
     * The index is clamped to 0..4, so strikeTick(7) returns 86.
     */
    public static int strikeTick(int i){return FIRST_STRIKE+STRIKE_GAP*Math.max(0,Math.min(STRIKES-1,i));}
    public static boolean held(double age){return age>=FREEZE&&age<RETURN;}
    /**
     * Rises over 14 ticks from FREEZE and falls over 25 from RETURN; age 17 gives 0.5.
     */
    public static double field(double age){return smooth((age-FREEZE)/14)*(1-smooth((age-RETURN)/25));}
    /**
     * Falls back to +z when the flattened vector's squared length is under 0.001.
     */
    public static class_243 horizontal(class_243 aim){class_243 a=new class_243(aim.field_1352,0,aim.field_1350).method_1029();return a.method_1027()<1.0E-3?new class_243(0,0,1):a;}
    public static class_243 side(class_243 aim){class_243 a=horizontal(aim);return new class_243(a.field_1350,0,-a.field_1352);}
    /**
     * Strike i lies at radius 1.48, or 1.66 for odd i, at angle (-0.78+0.74i)π from aim. It is
     * lowered by 55% of the target height, and strike 3 is raised 0.36.
     */
    public static class_243 strikeFoot(class_243 contact,class_243 aim,double targetHeight,int i){double angle=(-0.78+i*0.74)*Math.PI,r=1.48+(i%2)*0.18;return contact.method_1019(side(aim).method_1021(Math.sin(angle)*r)).method_1019(horizontal(aim).method_1021(Math.cos(angle)*r)).method_1031(0,-targetHeight*0.55+(i==3?0.36:0),0);}
    /**
     * Nonzero only from 6 ticks before a strike to 26 after it.
     */
    public static double afterimage(double age,int i){double dt=age-strikeTick(i);return dt<-6||dt>26?0:smooth((dt+6)/5)*(1-smooth(Math.max(0,dt)/26));}
    public static double punch(double age,int i){double dt=age-strikeTick(i);return smooth((dt+6)/5)*(1-smooth((dt-1)/9));}
}
