/*
 * Fills the injection lookup tables of the AnnotationDatabase base class with fixed data.
 * Constructor, field and method injection points are each written into a caller-supplied map,
 * keyed first by annotation class name and then by declaring class name. Two further methods fill
 * flat sets: type names that may be bound, and every class that holds an injection point. No state
 * is kept between calls. The methods do not depend on one another and can be called in any order,
 * because each one fetches or creates the inner maps it needs before writing to them.
 */
import com.google.inject.AnnotationDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import roboguice.fragment.FragmentUtil;

/**
 * Every method writes into the collection passed in and returns nothing. The class has no fields,
 * so an instance carries no state of its own.
 */
@SuppressWarnings("all")
public class AnnotationDatabaseImpl extends AnnotationDatabase {
	/**
	 * Records constructor injection points under the com.google.inject.Inject key. Each set entry
	 * is the marker "<init>" followed by the constructor's parameter type names, joined by colons.
	 */
	@Override
	public void fillAnnotationClassesAndConstructors(HashMap<String,Map<String,Set<String>>> map){
		// Both locals start as null because each block below reassigns them, once per annotation
		// and once per class.
		Map<String, Set<String>> injectionPoints = null;
		Set<String> injects = null;
		// Get-or-create: an inner map already stored under this annotation is reused and added to.
		// A new empty map is made only when the key is absent.
		injectionPoints = map.get("com.google.inject.Inject");
		if (injectionPoints == null) {
			injectionPoints = new HashMap<String, Set<String>>();
			// The new inner map is stored in the outer map before any class is added, so the puts
			// below land in the map the caller will read.
			map.put("com.google.inject.Inject", injectionPoints);
		}
		// A new set is made for each class. Reusing one set would make every class key share the
		// same, growing collection.
		injects = new HashSet<String>();
		// The UsbController constructor takes three parameters, so this entry is "<init>" plus
		// three type names, giving four colon-separated parts.
		injects.add("<init>:android.content.Context:cn.talvizo.psychology.bus.UiBus:cn.talvizo.psychology.bus.BackgroundBus");
		// HashMap.put replaces any set already stored for this class under this annotation. It
		// does not merge with it.
		injectionPoints.put("cn.talvizo.psychology.controller.usb.UsbController", injects);
		injects = new HashSet<String>();
		// A single-parameter constructor gives two parts: the marker and one type name.
		injects.add("<init>:cn.talvizo.psychology.bus.UiBus");
		injectionPoints.put("cn.talvizo.psychology.utils.CiooAuth", injects);
		
	}
	/**
	 * Records injected fields for three annotations. Each entry holds only the field name, with no
	 * type. The same get-or-create step runs again for each annotation key.
	 */
	@Override
	public void fillAnnotationClassesAndFieldsNames(HashMap<String,Map<String,Set<String>>> map){
		Map<String, Set<String>> injectionPoints = null;
		Set<String> injects = null;
		
		
		// Fields filled from extras. The two classes listed here also have view fields below, but
		// those go into a different inner map, so neither put overwrites the other.
		injectionPoints = map.get("roboguice.inject.InjectExtra");
		if (injectionPoints == null) {
			injectionPoints = new HashMap<String, Set<String>>();
			map.put("roboguice.inject.InjectExtra", injectionPoints);
		}
		injects = new HashSet<String>();
		injects.add("isReload");
		injects.add("from");
		// Two field names for one class means two extras are read when this activity is injected.
		injectionPoints.put("cn.talvizo.psychology.MusicPlayActivity", injects);
		injects = new HashSet<String>();
		injects.add("linkUrl");
		injectionPoints.put("cn.talvizo.psychology.WebViewActivity", injects);
		
		// This is the same annotation key the constructor method uses. The class keys here are
		// BaseActivity, BaseFragmentActivity, UartService and RoboAppCompatActivity, while that
		// method uses UsbController and CiooAuth. So even if both methods fill one outer map, no
		// put here replaces a constructor entry.
		injectionPoints = map.get("com.google.inject.Inject");
		if (injectionPoints == null) {
			injectionPoints = new HashMap<String, Set<String>>();
			map.put("com.google.inject.Inject", injectionPoints);
		}
		injects = new HashSet<String>();
		injects.add("mAuth");
		injects.add("uiBus");
		// BaseActivity has two injected fields and BaseFragmentActivity has one. Each class gets
		// its own set, so a field listed for one class is not listed for the other.
		injectionPoints.put("cn.talvizo.psychology.base.BaseActivity", injects);
		injects = new HashSet<String>();
		injects.add("uiBus");
		injectionPoints.put("cn.talvizo.psychology.base.BaseFragmentActivity", injects);
		injects = new HashSet<String>();
		injects.add("uiBus");
		injectionPoints.put("cn.talvizo.psychology.UartService", injects);
		injects = new HashSet<String>();
		// The field name is kept exactly as it stands, because names are matched as plain strings.
		injects.add("ignored");
		injectionPoints.put("cn.talvizo.psychology.base.RoboAppCompatActivity", injects);
		
		// Field names for the view annotation. Every class key from here to the end of the method
		// goes into this one inner map.
		injectionPoints = map.get("roboguice.inject.InjectView");
		if (injectionPoints == null) {
			injectionPoints = new HashMap<String, Set<String>>();
			map.put("roboguice.inject.InjectView", injectionPoints);
		}
		// The order of the adds has no meaning, because HashSet keeps no insertion order. Adding
		// the same name twice would leave only one entry.
		injects = new HashSet<String>();
		injects.add("toolbar");
		injects.add("outline");
		injects.add("llCenter");
		injects.add("circleLayout");
		injects.add("testWarning");
		injects.add("heartRateTxt");
		injects.add("countDown");
		injects.add("time");
		// The put comes after the set is fully built. Since the map holds a reference to the set,
		// adding names after the put would still show up, but each block finishes its set first.
		injectionPoints.put("cn.talvizo.psychology.TestingActivity", injects);
		injects = new HashSet<String>();
		injects.add("toolbar");
		injects.add("evaluate_result");
		injects.add("tree");
		injects.add("nextStep");
		injects.add("sleepTrain");
		injects.add("musicRelax");
		injectionPoints.put("cn.talvizo.psychology.EvaluateResultActivity", injects);
		injects = new HashSet<String>();
		injects.add("telephoneNumber");
		injects.add("identify_code");
		injects.add("button_GetIdentifyCode");
		injects.add("button_NextStep");
		injectionPoints.put("cn.talvizo.psychology.utils.UnsubscribeFirstStepFragment", injects);
		injects = new HashSet<String>();
		injects.add("next");
		injects.add("environment_switch");
		injects.add("totalTime");
		injects.add("wvNext");
		injects.add("back");
		injects.add("wvPrevious");
		injects.add("environmentSetting");
		injects.add("musicName");
		injects.add("playMode");
		injects.add("toolbar");
		injects.add("currentTime");
		injects.add("backImg");
		injects.add("btTipsTxt");
		injects.add("progressBar");
		injects.add("heartRateTxt");
		injects.add("startOrPause");
		injects.add("environment_switch_ly");
		// This key already holds extras under another annotation. Here it gets a separate set in
		// the view map, with seventeen names.
		injectionPoints.put("cn.talvizo.psychology.MusicPlayActivity", injects);
		injects = new HashSet<String>();
		injects.add("heartText");
		injects.add("timerTxt");
		injects.add("chessBoard");
		injects.add("blackChess");
		injectionPoints.put("cn.talvizo.psychology.fivechess.activity.RobotGameNativeAIActivity", injects);
		injects = new HashSet<String>();
		injects.add("mHintMeditation_relax");
		injects.add("colorBall");
		injects.add("shooting");
		injects.add("brainHypnosis");
		injects.add("mHintYoga");
		injects.add("mHintGomoku");
		injects.add("circle_iv");
		injects.add("versionUpdate");
		injects.add("sendToWX");
		injects.add("pushNotification");
		injects.add("connectBt");
		injects.add("mHintBrainHypnosis");
		injects.add("titleBarIcon");
		injects.add("mindfulness_program1");
		injects.add("mindfulness_program2");
		injects.add("signOut");
		injects.add("mindfulness_program5");
		injects.add("mHintMindfulness11");
		injects.add("historyData");
		injects.add("mindfulness_program6");
		injects.add("userSet");
		injects.add("meditationAnxiety");
		injects.add("mindfulness_program3");
		injects.add("mindfulness_program4");
		injects.add("mHintMindfulness10");
		injects.add("mindfulness_program9");
		injects.add("systemInfo");
		injects.add("mindfulness_program7");
		injects.add("mindfulness_program8");
		injects.add("btTipsTxt");
		injects.add("tvVersionCode");
		injects.add("accountUnsubscribe");
		injects.add("mindfulness_program11");
		injects.add("tv_agreement_user");
		injects.add("mindfulness_program10");
		injects.add("aboutUs");
		injects.add("myFans");
		injects.add("mHintBrain_program4");
		injects.add("mHintBrain_program3");
		injects.add("video");
		injects.add("mHintBrain_program5");
		injects.add("mHintMeditation_anxiety");
		injects.add("mHintBrain_program2");
		injects.add("mHintBrain_program1");
		injects.add("beeSleep");
		injects.add("lastScore");
		injects.add("quickBreath");
		injects.add("meditationRelax");
		injects.add("testlinerlayout");
		injects.add("mHintLotus");
		injects.add("mHintBee");
		injects.add("mHintMindfulness2");
		injects.add("queryBind");
		injects.add("mHintMindfulness3");
		injects.add("mHintMindfulness4");
		injects.add("mHintColorBall");
		injects.add("mHintMindfulness5");
		injects.add("tv_agreement_privacy");
		injects.add("gomoku");
		injects.add("mHintMindfulness1");
		injects.add("drawer");
		injects.add("navigationView");
		injects.add("Lotus");
		injects.add("mHintMindfulness6");
		injects.add("mHintMindfulness7");
		injects.add("mHintMindfulness8");
		injects.add("mHintMindfulness9");
		injects.add("pushNotificationLevel");
		injects.add("titleBarText");
		injects.add("toolbar");
		injects.add("brain_program2");
		injects.add("brain_program1");
		injects.add("mHintShooting");
		injects.add("quickRelax");
		injects.add("brain_program4");
		injects.add("brain_program3");
		injects.add("brain_program5");
		// This is the largest set, with every view field of this activity. Adding or renaming a
		// view field on the class requires the matching string here, or that field is not listed
		// for the view annotation.
		injectionPoints.put("cn.talvizo.psychology.NewMainActivity", injects);
		injects = new HashSet<String>();
		injects.add("chooseBirthday");
		injects.add("telNumTxt");
		injects.add("cbAgreement");
		injects.add("uploadPicture");
		injects.add("nameTxt");
		injects.add("nextStep");
		injects.add("emailTxt");
		injects.add("chooseGender");
		// Fragments are listed the same way as activities: one fully qualified class name mapped
		// to its view field names.
		injectionPoints.put("cn.talvizo.psychology.RegisterSecondStepFragment", injects);
		injects = new HashSet<String>();
		injects.add("toolbar");
		injects.add("webView");
		// This class was also keyed under the extras annotation above. It is a different inner
		// map, so this put leaves that entry alone.
		injectionPoints.put("cn.talvizo.psychology.WebViewActivity", injects);
		injects = new HashSet<String>();
		injects.add("toolbar");
		injects.add("followers");
		injectionPoints.put("cn.talvizo.psychology.MyFollowersActivity", injects);
		injects = new HashSet<String>();
		injects.add("toolbar");
		injects.add("tvDownloadTitle");
		injects.add("ivDownloadIcon");
		injects.add("progressBar");
		injects.add("progressData");
		injects.add("btnFinish");
		injects.add("progressPercent");
		injects.add("tvDownloadCount");
		injects.add("startOrPause");
		injects.add("tvReconnectHint");
		injects.add("btnOpen");
		injectionPoints.put("cn.talvizo.psychology.DownloadActivity", injects);
		injects = new HashSet<String>();
		injects.add("tv_title");
		injects.add("tv_contents");
		injects.add("btnReject");
		injects.add("btnAgree");
		injectionPoints.put("cn.talvizo.psychology.RegisterPrivacyFragment", injects);
		injects = new HashSet<String>();
		injects.add("llMentalStress");
		injects.add("training_duration_times");
		injects.add("tvPsLevel");
		injects.add("tvStressLevel");
		injects.add("slContent");
		injects.add("circleProgressView1");
		injects.add("heartScore");
		injects.add("tvTiredScore");
		injects.add("llStress");
		injects.add("tvMentalStressScore");
		injects.add("tvPsScore");
		injects.add("llAna");
		injects.add("llPs");
		injects.add("llAnb");
		injects.add("tvAnbLevel");
		injects.add("circleProgressView");
		injects.add("rlTitle");
		injects.add("heartLevel");
		injects.add("tvAnbCaption");
		injects.add("llTired");
		injects.add("tvAnaLevel");
		injects.add("suggestion");
		injects.add("toolbar");
		injects.add("scoreTxt");
		injects.add("tvAnaScore");
		injects.add("tvStressScore");
		injects.add("tvAnbScore");
		injects.add("tvTiredLevel");
		injects.add("accuracyTv");
		injects.add("tvMentalStressLevel");
		injectionPoints.put("cn.talvizo.psychology.TestResultActivity", injects);
		injects = new HashSet<String>();
		injects.add("imageView");
		injects.add("skipTxt");
		// Two fields, so the set for this class holds exactly two names.
		injectionPoints.put("cn.talvizo.psychology.NoDeviceActivity", injects);
		injects = new HashSet<String>();
		injects.add("chessGameView");
		injects.add("heartTv");
		injects.add("startGuideTv");
		injects.add("progressBar");
		injects.add("boardView");
		injects.add("tableView");
		injects.add("psyScoreTv");
		injects.add("clockTv");
		injectionPoints.put("cn.talvizo.psychology.fivechess.animated.FiveChessActivity", injects);
		injects = new HashSet<String>();
		injects.add("toolbar");
		injects.add("layout");
		injects.add("tvPrivacy");
		injects.add("cbAgreement");
		injects.add("submit");
		injects.add("tvAgreement2");
		injects.add("telNum");
		injects.add("identifyCode");
		injects.add("getIdentifyCode");
		injects.add("tvPrivacy2");
		injects.add("newCode");
		injects.add("tvAgreement");
		injectionPoints.put("cn.talvizo.psychology.ForgetCodeActivity", injects);
		injects = new HashSet<String>();
		injects.add("tvPrivacy");
		injects.add("clearPassword");
		injects.add("cbAgreement");
		injects.add("loginBtn");
		injects.add("forgetCode");
		injects.add("linearLayout");
		injects.add("userName");
		injects.add("password");
		injects.add("tvVersionCode");
		injects.add("tvAgreement2");
		injects.add("clearUserName");
		injects.add("logo");
		injects.add("rootLayout");
		injects.add("tvPrivacy2");
		injects.add("tvAgreement");
		injects.add("register");
		injectionPoints.put("cn.talvizo.psychology.LoginActivity", injects);
		injects = new HashSet<String>();
		injects.add("confirmPasswordTxt");
		injects.add("cbAgreement");
		injects.add("nextStep");
		injects.add("userNameTxt");
		injects.add("passwordTxt");
		injectionPoints.put("cn.talvizo.psychology.RegisterFirstStepFragment", injects);
		injects = new HashSet<String>();
		injects.add("tvUnsubscribe");
		injects.add("cbUnsubscribe");
		injects.add("bt_DoUnsubscribe");
		injectionPoints.put("cn.talvizo.psychology.utils.UnsubscribeAffirmFragment", injects);
		injects = new HashSet<String>();
		injects.add("toolbar");
		injects.add("userInfo");
		injectionPoints.put("cn.talvizo.psychology.UserSettingActivity", injects);
		injects = new HashSet<String>();
		injects.add("toolbar");
		injects.add("versionLayout");
		injects.add("softVersionLayout");
		injects.add("serialId");
		injects.add("hardwareVersion");
		injects.add("hardwareSoftVersion");
		injects.add("hardware_version");
		injects.add("versionCode");
		injects.add("serialLayout");
		injectionPoints.put("cn.talvizo.psychology.AboutUsActivity", injects);
		injects = new HashSet<String>();
		injects.add("toolbar");
		injects.add("systemInfo");
		injectionPoints.put("cn.talvizo.psychology.SystemInfoActivity", injects);
		injects = new HashSet<String>();
		injects.add("heartText");
		injects.add("ball");
		injects.add("score");
		injects.add("hrvImg");
		injects.add("progressView");
		injects.add("helpImg");
		injects.add("background");
		injects.add("butterfly");
		injects.add("timeText");
		injects.add("heartImage");
		injects.add("yogaHeart");
		injectionPoints.put("cn.talvizo.psychology.YogaActivity", injects);
		injects = new HashSet<String>();
		injects.add("upload");
		// A single-field class still gets its own one-element set rather than a shared one.
		injectionPoints.put("cn.talvizo.psychology.TestUploadDataActivity", injects);
		injects = new HashSet<String>();
		injects.add("toolbar");
		injects.add("starSky");
		injects.add("heartRateTxt");
		injects.add("countDown");
		injects.add("time");
		injects.add("river");
		injectionPoints.put("cn.talvizo.psychology.EvaluateActivity", injects);
		injects = new HashSet<String>();
		injects.add("rlPlatform");
		injects.add("tvHint");
		injectionPoints.put("cn.talvizo.psychology.BindPlatformActivity", injects);
		injects = new HashSet<String>();
		injects.add("toolbar");
		injects.add("foreNoticeImg");
		injects.add("foreNoticeTxt");
		injects.add("playTxt");
		injects.add("playLayout");
		injects.add("playImg");
		injects.add("foreNoticeLayout");
		injects.add("viewPager");
		injectionPoints.put("cn.talvizo.psychology.VideoListActivity", injects);
		injects = new HashSet<String>();
		injects.add("videoView");
		injectionPoints.put("cn.talvizo.psychology.VideoPlayActivity", injects);
		injects = new HashSet<String>();
		injects.add("toolbar");
		injects.add("helpView");
		injectionPoints.put("cn.talvizo.psychology.HelpActivity", injects);
		injects = new HashSet<String>();
		injects.add("toolbar");
		injects.add("playCount");
		injects.add("star");
		injects.add("praiseCount");
		injects.add("videoName");
		injects.add("director");
		injects.add("videoImg");
		injects.add("describe");
		injects.add("playImg");
		injects.add("type");
		injects.add("deadline");
		injectionPoints.put("cn.talvizo.psychology.VideoDetailActivity", injects);
		injects = new HashSet<String>();
		injects.add("stressScore");
		injects.add("training_duration_times");
		injects.add("scoreProgress");
		injects.add("msScore");
		injects.add("stressLayout");
		injects.add("stabilityCaption");
		injects.add("heartScore");
		injects.add("llAna");
		injects.add("llAnb");
		injects.add("llContent");
		injects.add("tvAnbLevel");
		injects.add("psLevel");
		injects.add("stabilityLayout");
		injects.add("mScoreProgress");
		injects.add("llTrainLayout");
		injects.add("msLevel");
		injects.add("llScore");
		injects.add("tvgamescore_label");
		injects.add("heartLevel");
		injects.add("tvAnbCaption");
		injects.add("tvAnaLevel");
		injects.add("tvAnaCaption");
		injects.add("ly_gamescore");
		injects.add("suggestion");
		injects.add("stabilityScore");
		injects.add("stressCaption");
		injects.add("stressLevel");
		injects.add("tvgamescore_level");
		injects.add("svContent");
		injects.add("toolbar");
		injects.add("cupImg");
		injects.add("scoreTxt");
		injects.add("tvAnaScore");
		injects.add("tvAnbScore");
		injects.add("psScore");
		injects.add("stabilityLevel");
		injects.add("msLayout");
		injects.add("tvgamescore_txt");
		injects.add("psLayout");
		// TrainReportActivity and TestResultActivity share several field names, such as llAna and
		// tvAnbScore. The two classes still have separate sets, so editing one does not affect the
		// other.
		injectionPoints.put("cn.talvizo.psychology.TrainReportActivity", injects);
		injects = new HashSet<String>();
		injects.add("blackChess");
		injectionPoints.put("cn.talvizo.psychology.fivechess.activity.RobotGameActivity", injects);
		injects = new HashSet<String>();
		injects.add("toolbar");
		injects.add("titles");
		injects.add("viewPager");
		// Last entry in the view map. A class added here should also be added to the set of
		// classes holding injection points.
		injectionPoints.put("cn.talvizo.psychology.NewHistoryDataActivity", injects);
		
		
		
	}
	/**
	 * Records provider methods under the com.google.inject.Provides key. Each entry is a bare
	 * method name, with no parameter types, unlike the constructor entries.
	 */
	@Override
	public void fillAnnotationClassesAndMethods(HashMap<String,Map<String,Set<String>>> map){
		Map<String, Set<String>> injectionPoints = null;
		Set<String> injects = null;
		// The same get-or-create step as the other methods, so provider entries from an earlier
		// fill survive unless the same class key is put again.
		injectionPoints = map.get("com.google.inject.Provides");
		if (injectionPoints == null) {
			injectionPoints = new HashMap<String, Set<String>>();
			map.put("com.google.inject.Provides", injectionPoints);
		}
		injects = new HashSet<String>();
		injects.add("provideBackgroundBus");
		injects.add("provideUiBus");
		// All three provider methods belong to one module class, so they share a single set.
		injects.add("picasso");
		injectionPoints.put("cn.talvizo.psychology.module.AppModule", injects);
		
	}
	/**
	 * Adds type names to the caller's set. The set may already hold entries, and a HashSet ignores
	 * duplicates, so calling this again changes nothing. It covers the constructor parameter types
	 * listed above (Context, UiBus, BackgroundBus) as well as view and widget types.
	 */
	@Override
	public void fillBindableClasses(HashSet<String> set){
		set.add("android.content.Context");
		set.add("at.grabner.circleprogress.CircleProgressView");
		set.add("android.widget.LinearLayout");
		set.add("androidx.drawerlayout.widget.DrawerLayout");
		set.add("com.google.android.material.navigation.NavigationView");
		set.add("android.widget.ProgressBar");
		set.add("android.widget.ImageView");
		set.add("android.widget.FrameLayout");
		set.add("androidx.viewpager.widget.ViewPager");
		set.add("androidx.appcompat.widget.AppCompatCheckBox");
		set.add("android.widget.RadioGroup");
		// This entry and a later one are upper-case tokens rather than package-qualified class
		// names. They are added and matched as plain strings like the rest.
		set.add("INT");
		set.add("roboguice.inject.ContentViewListener");
		set.add("android.widget.CheckBox");
		set.add("cn.talvizo.psychology.fivechess.animated.ChessGameView");
		set.add("cn.talvizo.psychology.bus.BackgroundBus");
		set.add("android.widget.Button");
		set.add("android.view.View");
		set.add("java.lang.String");
		set.add("androidx.recyclerview.widget.RecyclerView");
		set.add("android.webkit.WebView");
		set.add("cn.talvizo.psychology.view.WaveView");
		set.add("android.widget.VideoView");
		set.add("cn.talvizo.psychology.bus.UiBus");
		set.add("cn.talvizo.psychology.view.ScoreProgress");
		set.add("BOOLEAN");
		set.add("android.widget.TextView");
		set.add("android.widget.ScrollView");
		set.add("cn.talvizo.psychology.view.SpringProgressView");
		set.add("cn.talvizo.psychology.view.GifView");
		set.add("androidx.appcompat.widget.Toolbar");
		set.add("android.widget.RelativeLayout");
		// CiooAuth is both a type that can be bound and a class with an injected constructor, so
		// it appears in this set and in the class set below.
		set.add("cn.talvizo.psychology.utils.CiooAuth");
		set.add("android.widget.EditText");
		// The two fragment manager types are added only when the matching FragmentUtil flag is
		// true. When both flags are false, neither name is in the set.
		if(FragmentUtil.hasNative){
			set.add("android.app.FragmentManager");
		}
		if(FragmentUtil.hasSupport){
			set.add("android.support.v4.app.FragmentManager");
		}
		
	}
	/**
	 * Lists class names only, with no detail. Checked entry by entry, it contains every class key
	 * used by the three map-filling methods above, and no others.
	 */
	@Override
	public void fillClassesContainingInjectionPointSet(HashSet<String> set){
		set.add("cn.talvizo.psychology.TestingActivity");
		set.add("cn.talvizo.psychology.EvaluateResultActivity");
		set.add("cn.talvizo.psychology.utils.UnsubscribeFirstStepFragment");
		set.add("cn.talvizo.psychology.MusicPlayActivity");
		set.add("cn.talvizo.psychology.fivechess.activity.RobotGameNativeAIActivity");
		set.add("cn.talvizo.psychology.NewMainActivity");
		set.add("cn.talvizo.psychology.base.BaseFragmentActivity");
		set.add("cn.talvizo.psychology.WebViewActivity");
		set.add("cn.talvizo.psychology.UartService");
		set.add("cn.talvizo.psychology.RegisterSecondStepFragment");
		set.add("cn.talvizo.psychology.MyFollowersActivity");
		// UsbController is here only because of its injected constructor. It has no field or
		// method entries.
		set.add("cn.talvizo.psychology.controller.usb.UsbController");
		set.add("cn.talvizo.psychology.DownloadActivity");
		set.add("cn.talvizo.psychology.RegisterPrivacyFragment");
		set.add("cn.talvizo.psychology.TestResultActivity");
		set.add("cn.talvizo.psychology.NoDeviceActivity");
		set.add("cn.talvizo.psychology.fivechess.animated.FiveChessActivity");
		set.add("cn.talvizo.psychology.ForgetCodeActivity");
		// AppModule is here because of its provider methods, not because of fields or
		// constructors.
		set.add("cn.talvizo.psychology.module.AppModule");
		set.add("cn.talvizo.psychology.LoginActivity");
		set.add("cn.talvizo.psychology.RegisterFirstStepFragment");
		set.add("cn.talvizo.psychology.utils.UnsubscribeAffirmFragment");
		set.add("cn.talvizo.psychology.base.BaseActivity");
		set.add("cn.talvizo.psychology.UserSettingActivity");
		set.add("cn.talvizo.psychology.AboutUsActivity");
		set.add("cn.talvizo.psychology.SystemInfoActivity");
		set.add("cn.talvizo.psychology.YogaActivity");
		set.add("cn.talvizo.psychology.TestUploadDataActivity");
		set.add("cn.talvizo.psychology.EvaluateActivity");
		set.add("cn.talvizo.psychology.BindPlatformActivity");
		set.add("cn.talvizo.psychology.VideoListActivity");
		set.add("cn.talvizo.psychology.VideoPlayActivity");
		set.add("cn.talvizo.psychology.HelpActivity");
		set.add("cn.talvizo.psychology.VideoDetailActivity");
		set.add("cn.talvizo.psychology.TrainReportActivity");
		set.add("cn.talvizo.psychology.fivechess.activity.RobotGameActivity");
		set.add("cn.talvizo.psychology.utils.CiooAuth");
		// RoboAppCompatActivity is here because of its single injected field.
		set.add("cn.talvizo.psychology.base.RoboAppCompatActivity");
		set.add("cn.talvizo.psychology.NewHistoryDataActivity");
		
		
	}
}
