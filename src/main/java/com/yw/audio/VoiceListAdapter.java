package com.yw.audio;

import java.util.List;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.yw.acsh.mzzx.R;

/**
 * Rows of voice clips (time, length, address) over the caller's list; tapping a row streams its
 * clip, tapping it again stops it.
 */
public class VoiceListAdapter extends BaseAdapter {
	private final Context context;
	private final List<VoiceRecord> voices;
	private MediaPlayer player;
	private VoiceRecord playing;

	public VoiceListAdapter(Context context, List<VoiceRecord> voices) {
		this.context = context;
		this.voices = voices;
	}

	@Override
	public int getCount() {
		return voices.size();
	}

	@Override
	public Object getItem(int position) {
		return voices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A click listener on the row would swallow the list's long press, which the screen uses,
		// so taps are taken as the list's item clicks; positions there count the header rows.
		if (parent instanceof ListView && ((ListView) parent).getOnItemClickListener() == null) {
			((ListView) parent).setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> list, View view, int position, long id) {
					int index = position - ((ListView) list).getHeaderViewsCount();
					if (index >= 0 && index < voices.size())
						toggle(voices.get(index));
				}
			});
		}
		View view = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.voice_item, parent, false);
		VoiceRecord voice = voices.get(position);
		((TextView) view.findViewById(R.id.textView_time)).setText(voice.getCreateTime());
		((TextView) view.findViewById(R.id.textView_length)).setText(voice.getLength() + "s");
		String address = voice.getAddress();
		((TextView) view.findViewById(R.id.textView_address)).setText(address != null ? address : "");
		return view;
	}

	private void toggle(VoiceRecord voice) {
		boolean same = voice == playing;
		stopPlayback();
		if (same)
			return;
		playing = voice;
		player = new MediaPlayer();
		player.setAudioAttributes(new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});
		// Also called after an error, as no error listener is set.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mp == player)
					stopPlayback();
			}
		});
		try {
			player.setDataSource(voice.getPath());
			player.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			stopPlayback();
		}
	}

	public void stopPlayback() {
		if (player != null) {
			player.release();
			player = null;
		}
		playing = null;
	}
}
