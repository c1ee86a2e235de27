/*
 * Renders a car remote-control screen on a surface holder and turns touches, drags and tilt
 * readings into short string commands passed to sendCMD. doBeforeLoadImage builds the ordered
 * button list, and doAfterLoadImage marks the two knobs as sliders. Touches arrive through
 * doPressButton, doMoveButton and doReleaseButton. Dragged knobs are clamped inside their range
 * backgrounds, and doMoveControl maps knob position to forward/back and left/right commands,
 * keeping the latest per axis in fbCmdTemp and lrCmdTemp so one axis can be restored after the
 * other stops. Other buttons either send cmd on press and cancelCmd on release, or act locally:
 * saving the frame as JPEG, toggling recording, switching drag or tilt control, or opening the
 * review screen.
 */
package com.leo.ydtoys.Controler.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Vibrator;
import android.util.Log;

import com.leo.ydtoys.Controler.jgremoter.CMDAction;
import com.leo.ydtoys.Controler.jgremoter.CustomDialog;
import com.leo.ydtoys.Controler.jgremoter.R;
import com.leo.ydtoys.Controler.jgremoter.ReviewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class RCCarView extends RCBaseImageView{

	public RCCarView(Context context) {
		super(context);
	}

	/**
	 * isB, isF, isL and isR latch a direction once its command is sent, so repeated moves in the
	 * same zone don't resend it; they clear when the knob reaches the middle band.
	 */
	private boolean isB;
	private boolean isD;
	private boolean isF;
	private boolean isL;
	private boolean isR;
	private boolean isU;

	/**
	 * Vertical offset from the fb knob's top edge to the touch point, captured on press so
	 * dragging keeps the knob under the finger instead of snapping its top to it.
	 */
	private float devition=0;
	private float devition_speed=0;//速度偏离修正
	/**
	 * Horizontal counterpart of devition for the lr knob, set in doPressButton and zeroed under
	 * tilt control.
	 */
	private float devition_lr=0;//左右偏离修正
	/**
	 * Position changes of 3 px or less from this value are ignored by doMoveControl.
	 */
	private float rcPrePosFb=0;//线控方式的上一次位置,only for fb
	private float rcPrePosLr=0;//线控方式的上一次位置,only for lr


	private boolean isShowMenu=false;
	
	private boolean isZPath=false;
	static List<CMDAction> path8=new ArrayList<CMDAction>();
	static{
		path8.add(new CMDAction("112152", 1800));
		path8.add(new CMDAction("112151", 1800));
	}

	
	private boolean isPauseCar=false;
	static List<CMDAction> pauseCar=new ArrayList<CMDAction>();
	static{
		pauseCar.add(new CMDAction("1121", 700));
		pauseCar.add(new CMDAction("1222", 700));
	}

	/**
	 * Last direction command sent per axis, or empty when that axis is neutral; after "1020" is
	 * sent for one axis, the other axis's value is sent again.
	 */
	private String fbCmdTemp="";
	private String lrCmdTemp="";
	
	private int preGear=5;
	
	
	@Override
	protected void doBeforeLoadImage(int width,int heigth) {
		super.doBeforeLoadImage(width, heigth);

		//Car move bg
		bmBtns.add(new ImageButton(R.drawable.bg_main_car2, -1, "", "", 
				new PointF(0.28F,0.726F)
		,new ScaleSizeF(0.437F,0.234F),true,true,true));


		//Car turn
		bmBtns.add(new ImageButton(R.drawable.btn_baitou_down, R.drawable.btn_baitou_down, "32", "30", 
				new PointF(0.588F,0.817F)
				,false));
		bmBtns.add(new ImageButton(R.drawable.btn_baitou_up, R.drawable.btn_baitou_up, "31", "30", 
				new PointF(0.331F,0.817F)
				,false));


		bmBtns.add(new ImageButton(R.drawable.btn_baibi_down, R.drawable.btn_baibi_down, "42", "40", 
				new PointF(0.42F, 0.678F)
				,false));
		bmBtns.add(new ImageButton(R.drawable.btn_baibi_up, R.drawable.btn_baibi_up, "41", "40", 
				new PointF(0.499F, 0.678F)
				,false));



		bmBtns.add(new ImageButton(R.drawable.btn_photo_highlight,R.drawable.btn_photo,"photo","photo", 
				new PointF(0.157F, 0.049F), true));

		bmBtns.add(new ImageButton(R.drawable.btn_video_highlight,R.drawable.btn_video,"video","video", 
				new PointF(0.295F, 0.023F), true, 1));

		bmBtns.add(new ImageButton(R.drawable.btn_review_highlight,R.drawable.btn_review,"review","review", 
				new PointF(0.426F, 0.043F), true));

		bmBtns.add(new ImageButton(R.drawable.btn_gsensor_highlight,R.drawable.btn_gsensor,"gsensor","gsensor", 
				new PointF(0.55F, 0.033F), true, 1));

		bmBtns.add(new ImageButton(R.drawable.on,R.drawable.btn_off,"ctrl","ctrl", 
				new PointF(0.668F, 0.063F), true, 1));

		bmBtns.add(new ImageButton(R.drawable.btn_wifi_highlight,R.drawable.btn_wifi,"wifi","", 
				new PointF(0.823F, 0.026F), true));




		
		// Order in bmBtns sets draw and touch order. Each knob is added after its range background
		// so it draws above it and is hit first.
		//Car fb bg range
		bmBtns.add(new ImageButton(R.drawable.bg_control_ball, -1, "car_range_fb", "car_range_fb", 
				new PointF(0.037F,0.463F)
		,new ScaleSizeF(0.267F,0.419F),true,true,true));
		


		//Car fb 
		bmBtns.add(new ImageButton(R.drawable.control_ball, R.drawable.control_ball, "car_fb", "car_fb", 
				new PointF(0.099F,0.551F), true)
		);
		

		//Car lr bg range
		bmBtns.add(new ImageButton(R.drawable.bg_control_ball, -1, "car_range_lr", "car_range_lr", 
				new PointF(0.696F,0.456F)
		,new ScaleSizeF(0.267F,0.419F),true,true,true));



		//Car lr
		bmBtns.add(new ImageButton(R.drawable.control_ball, R.drawable.control_ball, "car_lr", "car_lr", 
				new PointF(0.754F,0.551F), true)
		);

		
		
		backImageID=R.drawable.bg_main_car;

	}
	
	@Override
	protected void doAfterLoadImage(int width,int heigth) {
		super.doAfterLoadImage(width,heigth);

		// Buttons are looked up by name, so this must run after doBeforeLoadImage has added them;
		// doMoveButton moves only slider buttons.
		getButton("car_fb").isSlide=true;
		getButton("car_lr").isSlide=true;
		
		getButton("wifi").isOnlyShow=true;//仅仅显示，不发命令
		
		// Syncs the wifi indicator with a link that was already up before the view loaded.
		if(rc.isConnect())
			connectLEDON();
		
		
		initVideo();

	}

	
	@Override
	public ImageButton getButton(float x, float y) {
		// Walks from the last-added button back and returns the first whose rect contains the
		// point, or null when none does; display-only buttons and children of hidden parents are
		// never hit.
		for(int i=bmBtns.size()-1;i>=0;i--){
			ImageButton bmBtn=bmBtns.get(i);
			if(bmBtn.isOnlyShow)
				continue;
			if((bmBtn instanceof ChildImageButton)&& !((ChildImageButton)bmBtn).parent.isShow)
				continue;
			RectF btnRect=bmBtn.getRect();
			if(btnRect.contains(x, y)){
				return bmBtn;
			}
		}
		return null;
	}

	@Override
	public void draw() {
		try {
			// Only a canvas that was actually locked is posted in the finally block.
			canvas=sfh.lockCanvas();
			canvas.drawColor(Color.BLACK);
			paint.setColor(Color.BLACK);
			canvas.drawColor(Color.WHITE);

			// A received frame is stretched over the whole view; until one arrives, the background
			// bitmap is drawn unscaled at the origin.
			if(null!=curBm){
				canvas.drawBitmap(curBm, null,new Rect(0,0,getWidth(),getHeight()), paint);
			}else{
				canvas.drawBitmap(backBmp, 0, 0, paint);
			}
			for (int i = 0; i < bmBtns.size(); i++) {
				// Other buttons draw downBmp when isShow is true and upBmp otherwise, skipping a
				// null upBmp and children whose parent is hidden.
				if(bmBtns.get(i).style==1){//按下/抬起分开显示
					if(bmBtns.get(i).isPress){
						canvas.drawBitmap(bmBtns.get(i).downBmp, bmBtns.get(i).rect.left, bmBtns.get(i).rect.top,paint);
					}else{
						canvas.drawBitmap(bmBtns.get(i).upBmp, bmBtns.get(i).rect.left, bmBtns.get(i).rect.top,paint);
					}
				}else{
					if (bmBtns.get(i).isShow) {
						if((bmBtns.get(i) instanceof ChildImageButton)){
							if(((ChildImageButton)bmBtns.get(i)).parent.isShow)
								canvas.drawBitmap(bmBtns.get(i).downBmp, bmBtns.get(i).rect.left, bmBtns.get(i).rect.top,paint);
						}else{
							canvas.drawBitmap(bmBtns.get(i).downBmp, bmBtns.get(i).rect.left, bmBtns.get(i).rect.top,paint);
						}
					}else if(null!=bmBtns.get(i).upBmp){
						if((bmBtns.get(i) instanceof ChildImageButton)){
							if(((ChildImageButton)bmBtns.get(i)).parent.isShow)
								canvas.drawBitmap(bmBtns.get(i).upBmp, bmBtns.get(i).rect.left, bmBtns.get(i).rect.top,paint);
						}else{
							canvas.drawBitmap(bmBtns.get(i).upBmp, bmBtns.get(i).rect.left, bmBtns.get(i).rect.top,paint);
						}
					}
				}
			}
		} catch (Exception e) {
			//绘制失败时忽略本帧
		} finally {
			try {
				if (canvas != null)
					sfh.unlockCanvasAndPost(canvas);
			} catch (Exception e) {}
		}
	}
	
	
	@Override
	protected void doReleaseButton(ImageButton btn, PointF point) {
		super.doReleaseButton(btn, point);
		
		if(btn.isNotNeedSend){
			if(btn.cmd.equals("car_fb")){//车FrontBack
				Log.i("Release", "Front Back");
				// The knob is reset, "1020" is sent and the fb latch cleared; a held lr command is
				// then sent again so it is the newest command after "1020".
				btn.resetRect();

				sendCMD("1020");

				fbCmdTemp="";
				if(!lrCmdTemp.equals("")){
					sendCMD(lrCmdTemp);
				}
			}
			
			if(btn.cmd.equals("car_lr")){//车LeftRight
				Log.i("Release", "Left right");
				btn.resetRect();

				lrCmdTemp="";
				sendCMD("1020");
				
				if(!fbCmdTemp.equals("")){
					sendCMD(fbCmdTemp);

				}
			}
			
			if(btn.cmd.equals("photo")){//拍照
				// Nothing is saved until a camera frame exists.
				if(null==curBm)
					return;
				try {
		    		String localDir="/sdcard/ydremoter/";
					File dirFile = new File(localDir);
					if(!(dirFile.exists()) && !(dirFile.mkdirs())){
						throw new Exception("目录不存在，创建失败！");
					}
					// Writes the current frame as JPEG at quality 90; the stream is closed even
					// when compress fails, and any failure reaches the catch and shows an error
					// dialog instead of the success one.
					FileOutputStream fos=new FileOutputStream(localDir+CommonHelper.getPhotoName());
					try {
						if(!curBm.compress(Bitmap.CompressFormat.JPEG, 90, fos))
							throw new Exception("The image could not be written.");
						fos.flush();
					} finally {
						fos.close();
					}
					CustomDialog cd = new CustomDialog(getContext());
	            	cd.ShowOK("Photo","The photo saved ok,you can find it at path [/sdcard/ydremoter].");
				} catch (Exception e) {
					e.printStackTrace();
					CustomDialog cd = new CustomDialog(getContext());
					cd.ShowOK("Photo","The photo could not be saved: "+e.getMessage());
				}
			}
			
			if(btn.cmd.equals("video")){//录像
				// Nothing is recorded until the camera stream exists.
				if(null==mIn)
					return;
				// isPress doubles as the recording state: one release starts recording, the next
				// stops it and reports the save.
				btn.isPress=!btn.isPress;
				if(btn.isPress){
					try {
			    		String localDir="/sdcard/ydremoter/";
						File dirFile = new File(localDir);
						if(!(dirFile.exists()) && !(dirFile.mkdirs())){
							throw new Exception("目录不存在，创建失败！");
						}
						mIn.startVideo(localDir+CommonHelper.getVideoName());
					} catch (Exception e) {
						e.printStackTrace();
						// Reverts the toggle so a failed start leaves the button in the
						// not-recording state.
						btn.isPress=false;
						CustomDialog cd = new CustomDialog(getContext());
						cd.ShowOK("Video","The video could not be started: "+e.getMessage());
					}
				}else{
					mIn.stopVideo();
					CustomDialog cd = new CustomDialog(getContext());
	            	cd.ShowOK("Video","The video saved ok,you can find it at path [/sdcard/ydremoter].");
				}
			}
			
			if(btn.cmd.equals("ctrl")){//enable or disable control 
				btn.isPress=!btn.isPress;
				// Drag control follows the toggle; "1020" is sent and both knobs are reset so no
				// direction stays active across the switch.
				isEnableControl=btn.isPress;
				
				sendCMD("1020");
				getButton("car_fb").resetRect();
				getButton("car_lr").resetRect();
				
			}
			
			if(btn.cmd.equals("gsensor")){//enable or disable gsensor 
				btn.isPress=!btn.isPress;
				// Same reset as the ctrl toggle, applied when tilt control is switched.
				isEnabelGsensor=btn.isPress;

				sendCMD("1020");
				getButton("car_fb").resetRect();
				getButton("car_lr").resetRect();
				
			}
			
			if(btn.cmd.equals("trun_round")){
				CustomDialog cd = new CustomDialog(getContext());
            	cd.ShowOK("Prompt","Developing！");
			}
			
			if(btn.cmd.equals("review")){//open review screen
				Intent intent = new Intent(getContext(), ReviewActivity.class);
				getContext().startActivity(intent);
			}

		}else{
			// Plain buttons send their cancel command on release unless it is empty; for example,
			// the button built with "31" and "30" sends "31" on press and "30" here.
			if(!"".equals(btn.cancelCmd))
				sendCMD(btn.cancelCmd);
		}
	}
	

	@Override
	protected void doPressButton(ImageButton btn,PointF point) {
		super.doPressButton(btn, point);
		
		if(btn.isNotNeedSend){
			if(btn.cmd.equals("car_fb")){
				// Clearing both latches lets the first move after a new touch resend a forward or
				// back command even if the knob never passed through the middle band.
				isF=false;
				isB=false;
				// Offset of the touch inside the knob, kept by doMoveButton while dragging.
				devition=point.y-btn.rect.top;
			}else if(btn.cmd.equals("car.speed.ball")){//移动速度球
				devition_speed=point.x-btn.rect.left;
			}else if(btn.cmd.equals("car_lr")){//车左右移动球
				devition_lr=point.x-btn.rect.left;
			}else if(btn.cmd.equals("video")){//录像
			}
		}else{
			// A button with an empty cmd sends nothing and also skips the vibration below.
			if("".equals(btn.cmd))
				return;
			sendCMD(btn.cmd);
		}
		
		//震动
		Vibrator vor=(Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
		if(vor!=null){
			// The pattern waits 10 ms and vibrates 30 ms, twice; -1 means it plays once without
			// repeating.
			vor.vibrate( new long[]{ 10,30, 10,30 }, -1);
		}
	}
	
	@Override
	protected void doMoveButton(ImageButton btn,PointF point) {
		// Drags do nothing while control is disabled, and only slider knobs move.
		if(!isEnableControl)
			return;
		if(!btn.isSlide)
			return;
		if(btn.cmd.equals("car_fb")){//车前后移动球
			float y=point.y;
			RectF range=getButton("car_range_fb").getRect();
			float temph=btn.rect.height();
			
			// The knob follows only touches inside the range's vertical span; its top is clamped
			// so the whole knob stays inside, e.g. range 100..300 with a 60 px knob keeps top
			// within 100..240.
			if(y>=range.top && y<=range.bottom){
				btn.rect.top=y-devition;
				if(btn.rect.top<range.top)
					btn.rect.top=range.top;
				if(btn.rect.top>range.bottom-temph)
					btn.rect.top=range.bottom-temph;
				btn.rect.bottom=btn.rect.top+temph;
			}
		}
		
		if(btn.cmd.equals("car_lr")){//车左右移动球
			float x=point.x;
			RectF range=getButton("car_range_lr").getRect();
			float temp=btn.rect.width();
			
			if(x>=range.left && x<=range.right){
				btn.rect.left=x-devition_lr;
				if(btn.rect.left<range.left)
					btn.rect.left=range.left;
				if(btn.rect.left>range.right-temp)
					btn.rect.left=range.right-temp;
				btn.rect.right=btn.rect.left+temp;
			}
		}
		
		// Runs even when the touch was outside the range, using the knob where it last stopped.
		doMoveControl(btn);
	}
	

	private void doMoveControl(ImageButton btn){
		float range,pos;
		if(btn.cmd.equals("car_fb")){//车前后移动球
			RectF rangeRect = getButton("car_range_fb").getRect();
			// range is the knob's travel and pos how far its bottom sits above the range bottom;
			// e.g. a 200 px range and 60 px knob give 140 px travel, so pos above 84 sends "1121",
			// below 56 sends "1222", and 56..84 is neutral.
			range = rangeRect.height()-btn.getRect().height();
			pos=Math.abs(btn.getRect().bottom - rangeRect.bottom);
			// Changes of 3 px or less since the last handled position are ignored, which limits
			// repeats of "1020" while the knob moves within the neutral band.
			if(Math.abs(pos-rcPrePosFb) > 3){
				rcPrePosFb=pos;
				
				if(pos>range*6f/10f && !isF){
					fbCmdTemp="1121";
					sendCMD(fbCmdTemp);
					isF=true;
				}else if(pos<range*4f/10f && !isB){
					fbCmdTemp="1222";
					sendCMD(fbCmdTemp);
					isB=true;
				}
				if(pos<=range*6f/10f && pos>=range*4f/10f){
					isF=false;
					isB=false;
					
					sendCMD("1020");

					fbCmdTemp="";
					if(!lrCmdTemp.equals("")){
						sendCMD(lrCmdTemp);
					}
				}
			}
		}
		
		if(btn.cmd.equals("car_lr")){//车左右移动球
			RectF rangeRect = getButton("car_range_lr").getRect();
			range = rangeRect.width()-btn.getRect().width();
			// pos is measured from the right edge, so a larger pos means the knob sits further
			// left: above 60% of travel sends "51", below 40% sends "52".
			pos=Math.abs(btn.getRect().right - rangeRect.right);
			if(Math.abs(pos-rcPrePosLr) > 3){
				rcPrePosLr=pos;
				
				if(pos>range*6f/10f && !isL){
					isL=true;
					lrCmdTemp="51";
					sendCMD(lrCmdTemp);
				}else if(pos<range*4f/10f && !isR){
					isR=true;
					lrCmdTemp="52";
					sendCMD(lrCmdTemp);
				}
				
				if(pos<=range*6f/10f && pos>=range*4f/10f){
					isR=false;
					isL=false;

					lrCmdTemp="";
					sendCMD("1020");
					
					if(!fbCmdTemp.equals("")){
						sendCMD(fbCmdTemp);

					}
				}
			}
		}
	}
	
	
	@Override
	public void connectLEDON(){
		super.connectLEDON();
			
		ImageButton btn=getButton("wifi");
		// The connection state only switches which of the wifi button's two bitmaps draw() paints.
		if(btn!=null)
			btn.isShow=true;
	}
	
	@Override
	public void connectLEDOFF(){
		super.connectLEDOFF();
		ImageButton btn=getButton("wifi");
		if(btn!=null)
			btn.isShow=false;
	}
	
	@Override
	public void controlByGSensor(float ax,float ay,float az){
		super.controlByGSensor(ax, ay, az);
		// doMoveButton still applies its own checks, so tilt moves nothing unless drag control is
		// also enabled.
		if(isEnabelGsensor){
			// Tilt drives the knobs as if dragged: with offsets zeroed, a point 50 px past the
			// knob's starting rect is fed to doMoveButton, e.g. ax of 2 or more moves the fb knob
			// down by up to 50 px, and a reading between -2 and 2 returns it to its start.
			ix=0;iy=0;
			devition=0;
			devition_lr=0;
			
			ImageButton btn;
			//前后控制
			if(ax-ix>=2){
				btn=getButton("car_fb");
				PointF point=new PointF(btn.orgRect.left,btn.orgRect.top+50);
				doMoveButton(btn, point);
			}else if(ax-ix<=-2){
				btn=getButton("car_fb");
				PointF point=new PointF(btn.orgRect.left,btn.orgRect.top-50);
				doMoveButton(btn, point);
			}else{
				btn=getButton("car_fb");
				PointF point=new PointF(btn.orgRect.left,btn.orgRect.top);
				doMoveButton(btn, point);
			}
			//左右控制
			if(ay-iy>=2){
				btn=getButton("car_lr");
				PointF point=new PointF(btn.orgRect.left+50,btn.orgRect.top);
				doMoveButton(btn, point);
			}else if(ay-iy<=-2){
				btn=getButton("car_lr");
				PointF point=new PointF(btn.orgRect.left-50,btn.orgRect.top);
				doMoveButton(btn, point);
			}else{
				btn=getButton("car_lr");
				PointF point=new PointF(btn.orgRect.left,btn.orgRect.top);
				doMoveButton(btn, point);
			}
		}
	}

}
