import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The Goblin shop: option labels and descriptions for its two pages, the hint ticker lines, and
 * the text message that pays for a purchase. The destination and the message text are the MIDlet
 * attributes Sms-Address and Sms-Text; without them the send fails.
 */
class SmsSender implements Renderable, Runnable {
  private static SmsSender instance;

  /** Page 0 labels, in the order onSmsResult applies them. */
  static final String[] levelUpOptions = {
    "立即升级",
    "双倍经验",
    "两万金币",
    "无敌十秒",
    "生命上限加五"
  };

  static final String[] itemDescriptions = {
    "经验值立即补满，马上升到下一级。",
    "之后获得的经验翻倍，最多四倍。",
    "立即获得两万金币，可在鼹鼠商人处使用。",
    "十秒之内不受任何伤害。",
    "生命上限增加五点，并立即回满生命。"
  };

  /** Page 1 labels: each spirit is got, then raised a level. */
  static final String[] spiritOptions = {
    "获得火精灵",
    "火精灵升级",
    "获得冰精灵",
    "冰精灵升级",
    "获得毁灭精灵",
    "毁灭精灵升级"
  };

  static final String[] weaponDescriptions = {
    "火精灵加入队伍，按0键切换元素。",
    "已拥有的火精灵提升一级。",
    "冰精灵加入队伍，按0键切换元素。",
    "已拥有的冰精灵提升一级。",
    "毁灭精灵加入队伍，按0键切换元素。",
    "已拥有的毁灭精灵提升一级。"
  };

  /** One-line ticker: [0] after a save slot is chosen, [1] after text 126, [2] after text 150. */
  static final String[] hintTexts = {
    "按软键进入地精商店，好物等你来拿！",
    "首领太强？去地精商店买点帮助吧！",
    "休息好了？地精商店随时为你服务！"
  };

  static SmsSender getInstance() {
    if (instance == null)
      instance = new SmsSender();
    return instance;
  }

  /**
   * Sends the message on a thread of its own; the outcome reaches GameCanvas.onSmsResult.
   */
  void sendTextMessage() {
    new Thread(this).start();
  }

  public void run() {
    boolean sent = false;
    MessageConnection connection = null;
    try {
      String address = GameCanvas.midlet.getAppProperty("Sms-Address");
      String text = GameCanvas.midlet.getAppProperty("Sms-Text");
      if (address != null && text != null) {
        connection = (MessageConnection) Connector.open("sms://" + address);
        TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
        message.setPayloadText(text);
        connection.send(message);
        sent = true;
      }
    } catch (Throwable e) {
      sent = false;
    }
    try {
      if (connection != null)
        connection.close();
    } catch (Exception e) {
    }
    GameCanvas.onSmsResult(sent);
  }
}
