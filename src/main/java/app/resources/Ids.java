/*
 * A final class of public static int constants, one per identifier name, which other code reads as
 * Ids.name. Each field holds a fixed number and the class has no methods or state beyond these
 * values.
 */
package app.resources;

public final class Ids {
    public static final int action_container = 2131230734;
    public static final int action_divider = 2131230736;
    public static final int action_image = 2131230737;
    public static final int action_text = 2131230744;
    public static final int actions = 2131230745;
    public static final int async = 2131230753;
    public static final int blocking = 2131230756;
    public static final int chronometer = 2131230769;
    public static final int forever = 2131230788;
    public static final int icon = 2131230793;
    public static final int icon_group = 2131230794;
    public static final int info = 2131230797;
    public static final int italic = 2131230798;
    public static final int line1 = 2131230800;
    public static final int line3 = 2131230801;
    public static final int normal = 2131230811;
    public static final int notification_background = 2131230812;
    public static final int notification_main_column = 2131230813;
    public static final int notification_main_column_container = 2131230814;
    public static final int right_icon = 2131230820;
    public static final int right_side = 2131230821;
    /**
     * These three are blank finals assigned in the static block below, so they are not
     * compile-time constants. Other classes read them at run time instead of inlining the numbers,
     * and they cannot be used as switch case labels the way the other fields can.
     */
    public static final int tag_transition_group;
    public static final int tag_unhandled_key_event_manager;
    public static final int tag_unhandled_key_listeners;
    public static final int text = 2131230855;
    public static final int text2 = 2131230856;
    public static final int time = 2131230859;
    public static final int title = 2131230860;

    static {
        // Each blank final must be assigned exactly once before class initialization ends, or the
        // class does not compile.
        tag_transition_group = 2131230852;
        tag_unhandled_key_event_manager = 2131230853;
        tag_unhandled_key_listeners = 2131230854;
    }
}
