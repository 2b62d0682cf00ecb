/*
 * Buffers article analytics events in three lists, for views, clicks and orders. The lists start
 * empty, are filled through the add methods and are emptied together by clear. A view replaces any
 * earlier view, while clicks and orders accumulate, so a batch holds at most one view but any
 * number of clicks and orders. CommonEventBean is a separate event shape, not used by the lists,
 * whose constructors each set a different subset of its fields.
 */
package com.jalrarex.chufaba.moudles.custom.model;

import java.util.ArrayList;
import java.util.List;

public class StatisticsBean extends BaseDataBean {
  public List<ArticleViewBean> article_view = new ArrayList<>();
  public List<ArticleClickBean> article_click = new ArrayList<>();
  public List<ArticleOrderBean> article_order = new ArrayList<>();

  /**
   * Both branches leave the list holding only the argument: an empty list simply gets it added,
   * otherwise the list is cleared first. After adding views A then B, article_view is [B].
   */
  public void addViewEvent(ArticleViewBean aArticleViewBean) {
    if (article_view.isEmpty())
      article_view.add(aArticleViewBean);
    else {
      article_view.clear();
      article_view.add(aArticleViewBean);
    }
  }

  /**
   * No deduplication, so adding the same click twice stores two entries.
   */
  public void addClickEvent(ArticleClickBean aArticleClickBean) {
    article_click.add(aArticleClickBean);
  }

  public void addOrderEvent(ArticleOrderBean aArticleOrderBean) {
    article_order.add(aArticleOrderBean);
  }

  /**
   * Empties all three lists together, as for starting a new batch.
   */
  public void clear() {
    article_view.clear();
    article_click.clear();
    article_order.clear();
  }

  public static class ArticleViewBean extends BaseDataBean {
    public String article_id;
    /**
     * A long here, while CommonEventBean keeps duration as an int.
     */
    public long duration = 0;

    public ArticleViewBean() {
    }

    public ArticleViewBean(String aArticleId, long anDuration) {
      article_id = aArticleId;
      duration = anDuration;
    }
  }

  public static class ArticleClickBean extends BaseDataBean {
    //route 路线
    public static final int EVENT_TYPE_ROUTE = 1;
    public static final int EVENT_TYPE_DESIGNER = 2;

    public String article_id;
    public int type;
    /**
     * 点击路线、规划师时：对应的ID
     **/
    public String target_id;

    public ArticleClickBean() {
    }

    public ArticleClickBean(String aArticleId, int anType, String aTarget_id) {
      article_id = aArticleId;
      type = anType;
      target_id = aTarget_id;
    }
  }

  public static class ArticleOrderBean extends BaseDataBean {
    public String article_id;

    public ArticleOrderBean() {
    }

    public ArticleOrderBean(String aArticleId) {
      article_id = aArticleId;
    }
  }


  public static class CommonEventBean extends BaseDataBean {
    public int type;
    public boolean needUpload;
    public String contentId;

    public int eventType;
    public String targetId;
    public int duration;

    public CommonEventBean() {

    }

    /**
     * Leaves eventType and duration at 0 and targetId null.
     */
    public CommonEventBean(int aType, boolean aNeedUpload, String aContentId) {
      type = aType;
      needUpload = aNeedUpload;
      contentId = aContentId;
    }

    /**
     * This overload and the five-argument one below both take the same first four parameter types.
     * The argument count decides whether the second int lands in duration or in eventType.
     */
    public CommonEventBean(int aType, int anDuration, boolean aNeedUpload, String aContentId) {
      type = aType;
      duration = anDuration;
      needUpload = aNeedUpload;
      contentId = aContentId;
    }

    /**
     * Leaves duration at 0, since the second int goes to eventType here.
     */
    public CommonEventBean(int aType, int anEventType, boolean aNeedUpload, String aContentId, String aTargetId) {
      type = aType;
      eventType = anEventType;
      needUpload = aNeedUpload;
      contentId = aContentId;
      targetId = aTargetId;
    }
  }
}
