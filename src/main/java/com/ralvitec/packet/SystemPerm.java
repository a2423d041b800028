/*
 * Keeps a process-wide table of menu permission entries, keyed by the decimal string of each
 * entry's code and filled by initSystemPerm. addSystemPerm creates or replaces an entry, and
 * setSystemPerm changes only an entry that already exists. Both turn a non-empty relative URL into
 * a full one by putting urlPrev in front of it.
 */
package com.ralvitec.packet;

import java.util.Hashtable;

public class SystemPerm
{
	/**
	 * Read only when an entry is added or set, so changing it later leaves stored URLs as they
	 * are.
	 */
	public static String urlPrev = "http://app.school.example:8080/";
	/**
	 * The key is permMenuCode+"", so code 30001 is stored under "30001". Hashtable locks each
	 * call, but an add followed by a get is not done as one step.
	 */
	public static Hashtable<String , SystemPerm> hashPerm = new Hashtable<String , SystemPerm>();
	
	/**
	 * Always builds a new object, so an existing code is replaced, not merged. The return value is
	 * always 0.
	 */
	public static int addSystemPerm(long permMenuCode,String menuName,String url,String imgFile)
	{
		SystemPerm systemPerm = new SystemPerm();
		systemPerm.permMenuCode = permMenuCode;
		systemPerm.menuName = menuName;
		if(url != null && url.length() > 0 && url.startsWith("http://") == false)
		{
			systemPerm.url = urlPrev + url;
		} else
		{
			systemPerm.url = url;
		}
		systemPerm.imgFile = imgFile;
		hashPerm.put(permMenuCode+"",systemPerm);
		return 0;
	}
	
	/**
	 * Looks the entry up by the same string key. An unknown code changes nothing and still returns
	 * 0, so callers cannot tell whether an update took place.
	 */
	public static int setSystemPerm(long permMenuCode,String menuName,String url,String imgFile)
	{
		SystemPerm systemPerm = hashPerm.get(permMenuCode+"");
		if(systemPerm != null)
		{
			systemPerm.permMenuCode = permMenuCode;
			systemPerm.menuName = menuName;
			if(url != null && url.length() > 0 && url.startsWith("http://") == false)
			{
				systemPerm.url = urlPrev + url;
			} else
			{
				systemPerm.url = url;
			}
			systemPerm.imgFile = imgFile;
		} 
		return 0;
	}
	
	/**
	 * In each group, the code ending in 000 has an empty URL and an image, and the codes after it
	 * in the same thousand have pages. Calling this again replaces the same keys and adds no
	 * duplicates.
	 */
	public static void initSystemPerm()
	{
		addSystemPerm(30000,"成绩管理","","examscore_main.png");
		addSystemPerm(30001,"成绩查询","searchExamScore.jsp","");
		addSystemPerm(30002,"排名查询","searchExamScoreRank.jsp","");
		
		addSystemPerm(31000,"考务管理","","exammanage_main.png");
		addSystemPerm(31002,"学生报名","studentRegisterExam.jsp","");
		
		addSystemPerm(32000,"课表管理","","classcourse_main.png");
		addSystemPerm(32001,"我的课表","myClassCourse.jsp","");
		addSystemPerm(32002,"课表查询","searchClassCourse.jsp","");
		
		addSystemPerm(34000,"作业管理","","homework_main.png");
		addSystemPerm(34001,"不交作业","noneHomeworkManage.jsp","");
		addSystemPerm(34002,"不交作业查询","searchNoneHomework.jsp","");
		
		addSystemPerm(38000,"家校通","","fsc_main.png");
		addSystemPerm(38001,"全校通知","fscAllNotice.jsp","");
		addSystemPerm(38002,"年级通知","fscGradeNotice.jsp","");
		addSystemPerm(38003,"班级通知","fscClassNotice.jsp","");
		addSystemPerm(38004,"个人通知","fscPersonalNotice.jsp","");
		
		addSystemPerm(39000,"公告通知","","noticedll_main.png");
		addSystemPerm(39001,"全校通知","noticeAllNotice.jsp","");
		addSystemPerm(39002,"年级通知","noticeGradeNotice.jsp","");
		addSystemPerm(39003,"班级通知","noticeClassNotice.jsp","");
		addSystemPerm(39004,"部门通知","noticeDepartmentNotice.jsp","");
		addSystemPerm(39005,"个人通知","noticePersonalNotice.jsp","");
		addSystemPerm(39006,"组通知","noticeGroupNotice.jsp","");
		addSystemPerm(39007,"通知查询","searchNotice.jsp","");

		addSystemPerm(40000,"选修课","","electivecourse_main.png");
		addSystemPerm(40005,"学生报名","studentRegisterElectiveCourse.jsp","");
		addSystemPerm(40006,"我的选修课","myElectiveCourse.jsp","");

		addSystemPerm(42000,"社团","","clubdll_main.png");
		addSystemPerm(42005,"学生报名","studentRegisterClub.jsp","");
		addSystemPerm(42006,"我的社团","myClub.jsp","");
		
		addSystemPerm(49000,"招生报名","","enrollment_main.png");
		addSystemPerm(49001,"报名","addEnrollment.jsp","");
		addSystemPerm(49002,"修改资料","editEnrollment.jsp","");
		addSystemPerm(49004,"中考登记","enrollmentZkStudentsManage.jsp","");
		
		addSystemPerm(50000,"工资管理","","wagemanage_main.png");
		addSystemPerm(50001,"工资查询","searchWage.jsp","");
		addSystemPerm(50003,"财务查询","financeSearchWage.jsp","");
		
		addSystemPerm(52000,"加班管理","","workovertime_main.png");
		addSystemPerm(52001,"加班查询","searchWorkOvertime.jsp","");
		addSystemPerm(52002,"上报加班","requestWorkOvertime.jsp","");
		addSystemPerm(52003,"领导审核","auditWorkOvertime.jsp","");
		addSystemPerm(52004,"专人审核","specWorkOvertime.jsp","");
		addSystemPerm(52005,"财务报表","financeWorkOvertime.jsp","");
		
		addSystemPerm(54000,"待办事宜","","routeplan_main.png");
		addSystemPerm(54001,"待办事宜","routePlanManage.jsp","");
		
		addSystemPerm(56000,"公车管理","","schoolcar_main.png");
		addSystemPerm(56001,"申请用车","requestSchoolCar.jsp","");
		addSystemPerm(56002,"审核用车","auditSchoolCar.jsp","");
		addSystemPerm(56003,"安排用车","planSchoolCar.jsp","");
		addSystemPerm(56004,"申请查询","searchSchoolCarRequest.jsp","");
		addSystemPerm(56005,"用车查询","searchSchoolCarUsed.jsp","");
		
		addSystemPerm(78000,"UPS","","ups_main.png");
		addSystemPerm(78001,"UPS管理","ups_manage.jsp","");
		
		addSystemPerm(99000,"用户设置","","userset_main.png");
		addSystemPerm(99003,"修改信息","modifySelfBaseInfo.jsp","");
		addSystemPerm(99004,"修改密码","modifySelfPwd.jsp","");
	}
	
	
	
	
		/**
		 * Must match the key the entry is stored under in hashPerm. setSystemPerm keeps them in
		 * step by writing back the code it looked up.
		 */
		public long permMenuCode = 0;
	//菜单名称
	public String menuName = "";
	//目标URL(URL除了urlPrev之外的相对路径)
	public String url = "";
	//菜单图片文件
	public String imgFile = "";
	
}
