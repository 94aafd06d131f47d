/*
 * Offers a fixed set of named font styles and shows each one as a list row. A static list shared
 * by all instances is filled once by buildFonts; the static lookups and the constructor call it
 * first, so the list is never read empty. A font is identified by its list position or by its
 * display name.
 */
package com.bravazo.sharedlibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravazo.sharedlibrary.R;

import java.util.ArrayList;
import java.util.List;

public class FontListAdapter extends BaseAdapter 
{
	private static List<Font> mFonts = new ArrayList<Font>();

	private Context m_parent = null;
	
	/**
	 * Position indexes the built list, so it must be within 0 to size minus one.
	 */
	public static String getFontName(int pos)
	{
		mFonts = buildFonts();
		if (mFonts.size() > 0)
			return mFonts.get(pos).name;
		return "Default";
	}
	/**
	 * A name not in the list falls back to ClockStyle, which is not the style of the "Default"
	 * entry.
	 */
	public static int getStyle(String name)
	{
		mFonts = buildFonts();
		for (Font font : mFonts) {
			if (font.name.equals(name))
				return font.style;
		}
		return R.style.ClockStyle;
	}
	public static List<Font> buildFonts()
	{
		// The isEmpty check makes repeated calls return the same list without adding duplicates.
		if (mFonts.isEmpty()) {
			mFonts.add(new Font("Default", R.style.FontStyle));
			mFonts.add(new Font("Alegreya", R.style.alegreyaStyle));
			mFonts.add(new Font("Architects Daughter", R.style.architectsdaughterStyle));
			mFonts.add(new Font("Bitter Pro", R.style.bitterproStyle));
			mFonts.add(new Font("Bodoni Moda", R.style.bodonimodaStyle));
			mFonts.add(new Font("Cabin", R.style.cabinStyle));
			mFonts.add(new Font("Courgette", R.style.courgetteStyle));
			mFonts.add(new Font("Crimson Pro", R.style.crimsonproStyle));
			mFonts.add(new Font("Dancing Script", R.style.dancingscriptStyle));
			mFonts.add(new Font("Encode Sans", R.style.encodesansStyle));
			mFonts.add(new Font("Great Vibes", R.style.greatvibesStyle));
			mFonts.add(new Font("ia Writer Quattro", R.style.iawriterquattrosStyle));
			mFonts.add(new Font("Inconsolata", R.style.inconsolataStyle));
			mFonts.add(new Font("Kaushan", R.style.kaushanStyle));
			mFonts.add(new Font("Libre Baskerville", R.style.librebaskervilleStyle));
			mFonts.add(new Font("Mattone", R.style.mattoneStyle));
			mFonts.add(new Font("Merriweather", R.style.merriweatherStyle));
			mFonts.add(new Font("Messapia", R.style.messapiaStyle));
			mFonts.add(new Font("NectoMono", R.style.nectomonoStyle));
			mFonts.add(new Font("Newsreader", R.style.newsreaderStyle));
			mFonts.add(new Font("Ruda", R.style.rudaStyle));
			mFonts.add(new Font("Saira", R.style.sairaStyle));
			mFonts.add(new Font("Source Sans Pro", R.style.sourcesansproStyle));
			mFonts.add(new Font("Space Mono", R.style.spacemonoStyle));
		}
		return mFonts;
	}
	public FontListAdapter(Context context) 
	{  
		m_parent = context;
		mFonts = buildFonts();
	}
  
	@Override
	public int getCount() 
	{
		return mFonts.size(); 
	}

	@Override
	public Object getItem(int position) 
	{
		// Both the item and its id are just the position; callers map it to a font through
		// getFontName.
		return position;
	}
  
	@Override
	public long getItemId(int position) 
	{
		return position;
	}
	public static class Font
	{
		public Font(String n, int s)
		{
			name = n;
			style = s;
		}
		String name;
		int style;
	}
  
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// The same sample sentence is drawn in every row so the fonts can be compared side by
		// side.
		String timeText = "Rain and 74\u00b0F at 12:30PM today";

		LayoutInflater inflater = (LayoutInflater) m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on each call; convertView is not reused.
		View row = inflater.inflate(R.layout.fontchoice, null);
		Font f = (Font) mFonts.get(position);
		TextView text = (TextView) row.findViewById(R.id.text);
		text.setText(timeText);
		String fontName = f.name;
		int style = f.style;
		// The entry's style resource is applied to the sample text, while the subtext shows the
		// font name in the layout's own style.
		text.setTextAppearance(style);
		
		text = (TextView)row.findViewById(R.id.subtext);
		text.setText(fontName);

		return row;
	}
}
