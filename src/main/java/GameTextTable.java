/**
 * Texts 118 to 159, entry i for text 118 + i; TileMapRenderer.loadText uses them in place of the
 * decoded resources. Lines end with '\n'. "@" and a letter opens a page with that face (the
 * letter indexes C_FacesRscTable: a to s are F_ 24 to 42 in order, t a second Gust_Sad; q also
 * starts the new power music and t the death music). Dialogs 146 to 148 start with an "@z"
 * header: yes, no, intro and step counts, one unused letter, then the ranges of step 1; lines 1
 * and 2 are the two answers, and the run of '~' takes the price. A line is kept short enough for
 * one row, and screen texts have no empty lines.
 */
interface GameTextTable {
  String[] StoryDialogueLines = {
    // 118 Dialog_Death
    "@t我……倒下了吗……\n@s古斯特！快醒醒！\n我们回到上一个存档点吧。\n",
    // 119 Dialog_Escape
    "@g这里太危险了。\n先撤退，整顿之后再来！\n",
    // 120 Dialog_FairyDoom
    "@s毁灭精灵的力量\n能击碎坚硬的岩石。\n按0键切换元素。\n",
    // 121 Dialog_FairyFire
    "@s火精灵的力量\n能烧掉挡路的荆棘。\n按0键切换元素。\n",
    // 122 Dialog_FairyIce
    "@s冰精灵的力量\n能冻住流动的河水。\n按0键切换元素。\n",
    // 123 Dialog_First_A00
    "@r古斯特，你终于醒了！\n女王被克拉拉抓走了。\n@g什么？我这就去救她！\n@r用方向键移动，\n确认键攻击，\n我会一路帮你的。\n",
    // 124 Dialog_First_A01
    "@r前面有怪物出没，\n小心应战。\n打倒敌人能获得经验。\n",
    // 125 Dialog_First_A02
    "@r地上闪光的东西\n可以捡起来。\n金币能买好东西哦。\n",
    // 126 Dialog_First_ABoss
    "@a呱呱！谁敢闯进\n我的沼泽？\n@h快让开，青蛙怪！\n",
    // 127 Dialog_First_BBoss
    "@b呱！上次的仇\n今天一起报！\n@g又是你，来吧！\n",
    // 128 Dialog_First_BFairy
    "@q我是火精灵，\n感谢你救了我！\n我的力量借给你。\n",
    // 129 Dialog_First_C02
    "@r这片森林很深，\n别迷路了。\n@g跟紧我，薇薇。\n",
    // 130 Dialog_First_D01
    "@f站住！前方是\n克拉拉的领地。\n@h我要过去，让开！\n",
    // 131 Dialog_First_DBoss
    "@o石头被烈火包围，\n它醒过来了！\n@g准备战斗！\n",
    // 132 Dialog_First_E01
    "@r好冷啊……\n这里到处是冰。\n@g坚持住，快到了。\n",
    // 133 Dialog_First_FBoss
    "@p冰封之石挡住了\n去路！\n@g用力打碎它！\n",
    // 134 Dialog_First_G01
    "@m古斯特，我来帮你。\n克拉拉就在城堡深处。\n@g谢谢你，罗伊！\n",
    // 135 Dialog_First_WAFairy
    "@q我是冰精灵，\n谢谢你解开封印！\n让我和你同行吧。\n",
    // 136 Dialog_First_WCFairy
    "@q我是毁灭精灵，\n终于自由了！\n我的力量给你。\n",
    // 137 Dialog_First_WEBoss
    "@f我是女王的将军，\n不会让你通过！\n@b那就打倒你！\n",
    // 138 Dialog_Kill_BBoss
    "@b呱……我认输了……\n@g以后别再害人了。\n",
    // 139 Dialog_KillBossClara
    "@i我……输了……\n对不起，古斯特。\n@l古斯特，谢谢你！\n王国终于得救了。\n",
    // 140 Dialog_KillBossFire
    "@o火焰熄灭了……\n@g前进吧，薇薇！\n",
    // 141 Dialog_KillBossFrog
    "@a呱呱……好痛……\n我不敢了……\n@g快回你的沼泽去！\n",
    // 142 Dialog_KillBossIce
    "@p冰块碎裂了……\n@r路打开了！\n",
    // 143 Dialog_KillBossKnight
    "@f没想到我会输……\n女王就在前面。\n@g快带我去！\n",
    // 144 Dialog_KillBossRock
    "@n岩石崩塌了……\n@r太厉害了，古斯特！\n",
    // 145 Dialog_KillBossRoy02
    "@m我被克拉拉控制了……\n谢谢你唤醒我。\n@g我们一起走吧！\n",
    // 146 Dialog_Mole
    "@zbbbbab\n买\n不买\n@k谢谢惠顾！\n@k下次再来吧！\n@k我是鼹鼠商人。\n@k药水~~~~~~~金币\n",
    // 147 Dialog_Mole_Shield
    "@zbbbbab\n买\n不买\n@k防御提升了！\n@k下次再来吧！\n@k要加固盾牌吗？\n@k需~~~~~~~金币\n",
    // 148 Dialog_Mole_Sword
    "@zbbbbab\n买\n不买\n@k攻击提升了！\n@k下次再来吧！\n@k要磨利宝剑吗？\n@k需~~~~~~~金币\n",
    // 149 Dialog_Rest01
    "@j这里是休息点，\n生命已经回满。\n",
    // 150 Dialog_Rest02
    "@j好好休息一下，\n前面的路更难走。\n",
    // 151 Dialog_Roy_02
    "@m古斯特，小心！\n前面的敌人很强。\n",
    // 152 Txt_Credits: title, ticker, then pages of three lines from 2; the '~' run takes the
    // version
    "关于\n感谢您的游玩！\n版本 ~~~~~~~~~~\n动作角色扮演游戏\n中文版\n策划：游戏工作室\n程序：游戏工作室\n美术：游戏工作室\n音乐：游戏工作室\n测试：游戏工作室\n谢谢！\n",
    // 153 Txt_GustVivi: status (11) labels 1 to 9, name 4; elements (12) title 10, name 11;
    // ticker 12
    "状态\n等级\n经验\n下级\n古斯特\n生命\n/\n攻\n防\n×\n精灵\n薇薇\n左右键翻页，返回键继续游戏。\n",
    // 154 Txt_Instructions: title, ticker, the help pages 2 to 17, the loading text 18 and 19
    "游戏帮助\n上下键翻看说明。\n方向键：移动\n确认键：攻击\n确认键：调查、对话\n0键：切换元素\n*键：状态菜单\n"
        + "#键：开关音乐\n左右软键：地精商店\n打倒敌人获得经验，\n经验满了就会升级。\n捡起金币和药水。\n"
        + "金币可在鼹鼠处购物。\n生命为零时会倒下，\n药水能自动救命。\n走到地图边缘，\n就能进入下一个区域。\n"
        + "祝你冒险愉快！\n载入中……\n冒险开始了！\n",
    // 155 Txt_Words: menu title, yes, no, menu choices 4 5 7 8, title lines 9 and 10, ticker
    // 11 and 12
    "主菜单\n是\n否\n设置\n开始游戏\n游戏帮助\n选项\n关于\n退出游戏\n版权所有\n按任意键开始\n上下键选择，确认键进入。\n按#键开关音乐。\n",
    // 156 TxtScreen_LoadSave: slot words 5 to 8, ticker 9 to 11 (save) and 12 to 14 (load),
    // delete question 15
    "选择存档\n是\n否\n保存游戏\n读取游戏\n空存档\n生命\n/\n个精灵\n选择存档位置，\n确认键保存，\n0键删除存档。\n选择存档开始冒险，\n空存档开始新游戏，\n0键删除存档。\n确定删除这个存档吗？\n",
    // 157 TxtScreen_Music: question 3
    "声音\n是\n否\n是否开启音乐？\n",
    // 158 TxtScreen_Options: values 1 and 2, rows 3 and 4, ticker 5
    "设置\n开\n关\n音乐\n震动\n左右键修改，返回键离开。\n",
    // 159 TxtScreen_Quit: ticker 3, question 4
    "退出\n是\n否\n未保存的进度将会丢失。\n确定要退出游戏吗？\n"
  };
}
