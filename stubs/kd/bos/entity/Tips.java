package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in for the platform's Tips: a tip shown on a control. */
public class Tips {

    private LocaleString content;
    private String type;
    private String triggerType;

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }
}
