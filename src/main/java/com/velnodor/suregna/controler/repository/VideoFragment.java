/*
 * Shows two video entries. When either entry is touched, it packs that entry's VideoInfo into a
 * Bundle and checks the active network before opening PlayVideoActivity through the hosting
 * BaseActivity. onCreateView builds the VideoService, sets up its local video data and then
 * attaches the touch handlers, which read the first or second video from that service. A network
 * result of 0 shows a toast, 1 asks for confirmation in a dialog first, and 2 opens the player
 * directly.
 */
package com.velnodor.suregna.controler.repository;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.db.entity.VideoInfo;
import com.velnodor.suregna.process.video.VideoService;
import com.velnodor.suregna.util.ToolUtil;
import com.bramefen.generalutil.SystemManagerUtil;

/**
 * Video PlayList View
 */
public class VideoFragment extends Fragment {

    private Context context;
    private ImageView videoOne, videoTwo;
    /**
     * The host context cast to BaseActivity. If any other kind of activity hosts this fragment,
     * the cast in onCreateView throws a ClassCastException.
     */
    private BaseActivity baseActivity;
    private VideoService videoService;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout parameters from the XML are not
        // resolved against the container.
        View view = inflater.inflate(R.layout.frament_video, null);
        context = getContext();
        baseActivity = (BaseActivity) getContext();
        videoService = new VideoService(getContext());
        // initView must run before initVideo, because initVideo attaches listeners to the fields
        // that initView assigns; in the other order those fields would still be null.
        initView(view);
        videoService.initVideoDao();  //初始化本地视频数据
        initVideo();
        return view;
    }

    private void initView(View view) {
        videoOne = view.findViewById(R.id.video_start_one);
        videoTwo = view.findViewById(R.id.video_start_two);
    }

    private void initVideo() {
        videoOne.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, final MotionEvent motionEvent) {
                // The video is looked up on each touch rather than cached, so the Bundle carries
                // whatever the service returns at that moment.
                VideoInfo videoInfo = videoService.getFirstVideo();
                // Final so that the dialog's anonymous listener can capture it.
                final Bundle bundle = new Bundle();
                bundle.putSerializable("videoInfo", videoInfo);
                int network = SystemManagerUtil.getActiveNetwork(context);
                // Only the values 0, 1 and 2 are handled; any other value leaves the touch with no
                // effect.
                switch (network) {
                    case 0://no network
                        Toast.makeText(view.getContext(), view.getContext().getString(R.string.peiXunVideoNetWorkNotAvailable), Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        // For value 1 the player opens only if the user picks the positive button;
                        // the negative button just dismisses the dialog.
                        ToolUtil.buildAlertDialog(context, context.getString(R.string.peiXunVideoNetWorkTitle), context.getString(R.string.peiXunVideoNetWorkMsg),
                                context.getString(R.string.peiXunVideoSee), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Passes both class names and the bundle, which holds the
                                        // VideoInfo under the key videoInfo, to the host's
                                        // gotoNextActivity.
                                        baseActivity.gotoNextActivity(TestHomeActivity.class.getName(), PlayVideoActivity.class.getName(), bundle);
                                    }
                                }, context.getString(R.string.peiXunVideoNotSee), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }).show();
                        break;
                    case 2:
                        // Value 2 opens the player straight away, with no dialog.
                        baseActivity.gotoNextActivity(TestHomeActivity.class.getName(), PlayVideoActivity.class.getName(), bundle);
                        break;
                }
                // Returning false leaves the touch unconsumed, so the view's own touch handling
                // still runs.
                return false;
            }
        });

        // Same flow as the first entry, but it reads the second video from the service.
        videoTwo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, final MotionEvent motionEvent) {
                VideoInfo videoInfo = videoService.getSecondVideo();
                final Bundle bundle = new Bundle();
                bundle.putSerializable("videoInfo", videoInfo);
                int network = SystemManagerUtil.getActiveNetwork(context);
                switch (network) {
                    case 0://no network
                        Toast.makeText(view.getContext(), view.getContext().getString(R.string.peiXunVideoNetWorkNotAvailable), Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        ToolUtil.buildAlertDialog(context, context.getString(R.string.peiXunVideoNetWorkTitle), context.getString(R.string.peiXunVideoNetWorkMsg),
                                context.getString(R.string.peiXunVideoSee), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        baseActivity.gotoNextActivity(TestHomeActivity.class.getName(), PlayVideoActivity.class.getName(), bundle);
                                    }
                                }, context.getString(R.string.peiXunVideoNotSee), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }).show();
                        break;
                    case 2:
                        // As in the first handler, this opens the player at once with the bundle
                        // built above.
                        baseActivity.gotoNextActivity(TestHomeActivity.class.getName(), PlayVideoActivity.class.getName(), bundle);

                        break;
                }
                return false;
            }
        });

    }
}
