/*
 * Wraps a section-switch event's field map. The ids are read as text through getString and turned
 * into ints with ConvertUtils.toInt, while the section name stays text.
 */
package chat;

import com.mellatec.common.lib.utils.ConvertUtils;

import java.util.HashMap;

import message.BaseMessage;

/**
 * The teacher switched the class to another section, possibly in another chapter.
 */
public class SetSectionMessage extends BaseMessage
{
    private static final String CHAPTER_ID_KEY = "chapter_id";
    private static final String SECTION_ID_KEY = "section_id";
    private static final String SECTION_NAME_KEY = "section_name";

    public SetSectionMessage(HashMap<String, Object> message)
    {
        super(message);
    }

    /**
     * Converted like getSectionId, so both ids follow the same ConvertUtils.toInt rules.
     */
    public int getChapterId()
    {
        return ConvertUtils.toInt(getString(CHAPTER_ID_KEY));
    }

    public int getSectionId()
    {
        return ConvertUtils.toInt(getString(SECTION_ID_KEY));
    }

    public String getSectionName()
    {
        return getString(SECTION_NAME_KEY);
    }
}
