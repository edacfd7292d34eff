/*
 * Lays out nav sections as one flat list of rows for a ListView, mixing heading rows (view type 1)
 * and link rows (type 0). setSections walks each non-empty section, giving it an optional heading
 * position followed by one position per link, and stores each position in sparse maps that
 * getItem, getItemViewType and getView read back. Rows of the same section share one LRU bitmap
 * cache for their icons. getView inflates and themes a row only when no recycled view is given,
 * then sets the per-position text, icon, divider and click handling.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welbemex.kurogo.core.views.AsyncRemoteImageView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A ListAdapter specifically for the navlist menu for Kurogo sites.
 */
public final class SectionedNavAdapter extends BaseAdapter {
    
    /**
     * Total rows, headings included; it stays 0 until setSections runs, so the null maps below are
     * not read before then.
     */
    int count = 0;                          // The number of items
    /**
     * Each position appears in exactly one of sectionTitles or items.
     */
    SparseArray sectionTitles;              // Section titles by index
    SparseArray items;                      // Items by index
    /**
     * All rows of a section point at the same LruMap, sized to that section's link count.
     */
    SparseArray imageCaches;                  // Maps index to image cache
    SparseBooleanArray sectionEnds;         // true if this is the last item in the section
    Context context;                        // The context
    
    /**
     * Constructs a new SectionedNavAdapter
     */
    public SectionedNavAdapter(Context context) {
        this.context = context;
    }
    
    /**
     * Sets the sections for this adapter.
     * @param sections  A list of {@link NavSection}s
     */
    public final void setSections(ArrayList sections) {
        // Listeners are told of every new list, whatever its number of rows.

        // Map indices to items
        count = 0;
        // Maps are replaced rather than cleared, so no row from an earlier list survives.
        sectionTitles = new SparseArray();
        items = new SparseArray();
        imageCaches = new SparseArray();
        sectionEnds = new SparseBooleanArray();
        
        if (sections != null) {
            Iterator it = sections.iterator();
            while (it.hasNext()) {
                NavSection section = (NavSection)it.next();
                String title = section.heading;
                ArrayList links = section.links;
                
                // Make sure there is at least one
                if (links.size() > 0) {
                    
                    // Create section cache
                    LruMap cache = new LruMap(links.size());
                    
                    // Put the heading
                    if (title != null || count > 0) {
                        // Example: sections A (2 links), untitled (1 link), B (0 links) give
                        // heading "A" at 0, items at 1–2, heading "" at 3, item at 4, and count 5;
                        // B adds nothing. An untitled first section gets no heading row at all.
                        if (title == null) title = "";
                        // An empty heading still takes a position; getView hides its text but
                        // keeps its spacer and divider as a gap.
                        sectionTitles.put(count, title);
                        count++;
                    }
                    
                    // Put the links
                    for (int i=0; i < links.size(); i++) {
                        items.put(count, links.get(i));
                        // In the example, positions 1 and 2 share one cache and position 4 has its
                        // own.
                        imageCaches.put(count, cache);
                        count++;
                    }
                    
                    // Put a section end
                    sectionEnds.put(count - 1, true);
                }
            }
        }
        
        // Notify: new rows may stand where the old ones stood, even at the same count.
        notifyDataSetChanged();
    }
    
    /**
     * Gets the number of menu items.
     */
    @Override
    public final int getCount() {
        // Read by the ListView to size the list; includes heading positions.
        return count;
    }
    
    /**
     * Gets the item at this index.
     */
    @Override
    public final Object getItem(int position) {
        
        // Return heading item if present
        Object ret = sectionTitles.get(position);
        // Headings are checked first; a position in neither map yields null.
        if (ret == null) {
            ret = items.get(position);
        }
        return ret;
    }
    
    /**
     * The list ID for the item at this position.
     */
    @Override
    public final long getItemId(int position) {
        // Positions serve as ids, so ids are only stable until the next setSections.
        return position;
    }
    
    /**
     * Get the type of this view (Item or heading)
     */
    @Override
    public final int getItemViewType(int position) {
        // Type values must stay below getViewTypeCount, so recycled views always come from rows of
        // the same type.
        return sectionTitles.get(position) != null? 1 : 0;
    }
    
    /**
     * Get the view for this menu item.
     */
     @Override
     public final View getView(int position, View convertView, ViewGroup parent) {
        View ret = null;
        int type = getItemViewType(position);
        
        // Type 0 is a link row and type 1 a heading row, matching getItemViewType.
        if (type == 0) {
            final NavMenuItem item = (NavMenuItem)getItem(position);
            final SiteTheme theme = SiteTheme.getInstance();

            // Create view
            ret = convertView;
            // Theming is applied only to freshly inflated rows; recycled rows keep their colours,
            // and everything set after this block is reset on every bind.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ret = inflater.inflate(LayoutIds.navmenu_item, null);
                ret.setBackgroundColor(theme.navmenuListBackgroundColor);
                ret.setClickable(true);
    
                // Title
                TextView title = (TextView)ret.findViewById(IdRes.navmenuItemTitle);
                // The pressed state is listed first because the first matching state set wins; the
                // empty set matches every other state.
                ColorStateList tcsl = new ColorStateList(
                        new int[][] {
                            new int[] { android.R.attr.state_pressed}, // pressed
                            new int[0] // default
                        },
                        new int[] {
                            theme.navmenuLinkSelectedColor,
                            theme.navmenuLinkColor
                        }
                        );
                title.setTextColor(tcsl);
    
                // Subtitle
                TextView subtitle = (TextView)ret.findViewById(IdRes.navmenuItemSubtitle);
                subtitle.setTextColor(theme.navmenuSecondaryTextColor);
                
                // Divider
                View divider = ret.findViewById(IdRes.navmenuItemDivider);
                divider.setBackgroundColor(theme.navmenuBorderColor);
            }
            
            // Image
            
            AsyncRemoteImageView image = (AsyncRemoteImageView)ret.findViewById(IdRes.navmenuItemIcon);

            // set the cache based on menu item index
            image.setBitmapCache((LruMap)imageCaches.get(position));
            
            // The icon's cache is swapped per position first, so a recycled row loads its bitmap
            // through the cache of its own section.
            KurogoUrl imgUrl = item.imageLink;
            
            
            View textContainer = ret.findViewById(IdRes.navMenuTextContainer);
            
            ViewGroup.LayoutParams iconParams = image.getLayoutParams();
            
            // Each branch resets padding, icon width and visibility, because a recycled row may
            // have last shown the other case.
            if (imgUrl != null) {
                image.setURL(imgUrl.url);
                textContainer.setPadding(0, textContainer.getPaddingTop(), textContainer.getPaddingRight(), textContainer.getPaddingBottom());
                // With an icon, the text sits flush against it and the icon takes the
                // navListPrimaryIconHeight dimension as its width.
                iconParams.width = (int)context.getResources().getDimension(DimenRes.navListPrimaryIconHeight);
                image.setVisibility(View.VISIBLE);
            } else {
                
                // Without an icon, the text gets its own left padding, rounded from the dimension
                // to whole pixels.
                textContainer.setPadding(
                        Math.round(context.getResources().getDimension(DimenRes.navListItemTextHorizontalPadding)), 
                        textContainer.getPaddingTop(), 
                        textContainer.getPaddingRight(), 
                        textContainer.getPaddingBottom());
                image.setVisibility(View.INVISIBLE);
                // Width 0 along with INVISIBLE frees the icon's horizontal space while the view
                // stays in the layout.
                iconParams.width = 0;
                image.setLayoutParams(iconParams);
            }
            
            // Title
            
            TextView title = (TextView)ret.findViewById(IdRes.navmenuItemTitle);
            title.setText(item.title);
            // The subtitle below is sized from this base; for example, a base of 15 gives
            // Math.round(11.25) = 11.
            title.setTextSize(theme.baseFontSize);
    
            // Subtitle
            
            TextView subtitle = (TextView)ret.findViewById(IdRes.navmenuItemSubtitle);
            String subtitlestr = item.subtitle;
            if (subtitlestr != null && subtitlestr.length() > 0) {
                subtitle.setText(subtitlestr);
                subtitle.setTextSize(Math.round(theme.baseFontSize * 0.75));
                subtitle.setVisibility(View.VISIBLE);
            } else {
                // GONE rather than INVISIBLE, so a row without a subtitle takes no vertical space
                // for it.
                subtitle.setVisibility(View.GONE);
            }
            
            // Divider
            
            View divider = ret.findViewById(IdRes.navmenuItemDivider);
            // The last row of a section shows no divider; the next heading supplies its own.
            if (sectionEnds.get(position)) {
                divider.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }
    
            // Click event
    
            ret.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    KurogoUrl kurl = item.urlLink;
                    // The item's url string is put into moduleName before open is called.
                    kurl.moduleName = item.url;
                    kurl.open(context);
                }
            });  
            
        } else if (type == 1) {
            // Heading rows only ever hold strings, as setSections stores them.
            final String headingstr = (String)getItem(position);
    
            final SiteTheme theme = SiteTheme.getInstance();
            
            ret = convertView;
            if (ret == null) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ret = inflater.inflate(LayoutIds.navmenu_section_heading, null);
                ret.setBackgroundColor(theme.navmenuBackgroundColor);
                
                // Spacer
                View spacer = ret.findViewById(IdRes.navmenuHeadingSpacer);
                ViewGroup.LayoutParams lp = spacer.getLayoutParams();
                // The spacer above each heading is three standard paddings tall.
                lp.height = SiteTheme.getInstance().standardPadding * 3;
                spacer.setLayoutParams(lp);
                
                // Divider
                ret.findViewById(IdRes.navmenuHeadingDivider).setBackgroundColor(theme.navmenuBorderColor);
        
                // Title
                TextView heading = (TextView)ret.findViewById(IdRes.navmenuHeadingTitle);
                heading.setTypeface(Typeface.DEFAULT_BOLD);
                heading.setTextColor(theme.navmenuTextColor);
                heading.setBackgroundColor(theme.navmenuBackgroundColor);
            }
            
            // Title
            
            TextView heading = (TextView)ret.findViewById(IdRes.navmenuHeadingTitle);
            // An empty string marks a heading added only to separate untitled sections after the
            // first.
            if (headingstr.length() == 0) {
                heading.setVisibility(View.GONE);
            } else {
                heading.setVisibility(View.VISIBLE);
                heading.setAllCaps(true);
                heading.setText(headingstr);
            }
            
        }
        
        return ret;
    }

     @Override
     public final int getViewTypeCount() {
         // Two view types: link rows and heading rows.
         return 2;
     }
     
}
