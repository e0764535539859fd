package app.ui;

import art.lazying.echomind.MainActivity;

public final class SessionState implements Runnable {
        public final int mode;
        public final MainActivity activity;
        public final GroupSummary group;

        public SessionState(MainActivity activity, GroupSummary group, int mode){this.mode=mode;this.activity=activity;this.group=group;}

        @Override public final void run(){
            switch(mode){
            case 0:
                // Runs only while the same group's thread screen is still shown. groupReloadPending is
                // cleared first, so the load happens once per set flag.
                if(activity.screenMode==5 && "thread".equals(activity.currentScreen) && activity.groupReloadPending && activity.activeGroup!=null && activity.activeGroup.id.equals(group.id)){activity.groupReloadPending=false;activity.loadThreadIfNeeded();activity.searchOlderHistory();}
                return;
            default:
                activity.shareGroup(group);
                return;
            }
        }
    }
