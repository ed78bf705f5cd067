/*
 * Lets the user pick one of four distance radii (100, 300, 1000 or 1500) for a filter kept in
 * AppSessionHolder. On start, the stored radius is mapped to a button index and highlighted.
 * Tapping a distance button only moves the highlight, and the setup button writes the chosen value
 * back and closes the screen.
 */
package com.ralnorex.BazarKG;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ralnorex.bazar.client.utils.AppSessionHolder;

public class DistanceFilterActivity extends Activity implements View.OnClickListener
{

    Button bDistances[];
    /**
     * Ascending values, one per button in bDistances; currentRangeIndex holds the position of the
     * chosen value.
     */
    float distanceRanges[] = {100f, 300f, 1000f, 1500f};
    int currentRangeIndex;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.distance_filter);


        bDistances = new Button[4];
        bDistances[0] = findViewById(R.id.df_bDist0);
        bDistances[1] = findViewById(R.id.df_bDist1);
        bDistances[2] = findViewById(R.id.df_bDist2);
        bDistances[3] = findViewById(R.id.df_bDist3);
        bDistances[0].setOnClickListener(this);
        bDistances[1].setOnClickListener(this);
        bDistances[2].setOnClickListener(this);
        bDistances[3].setOnClickListener(this);
        findViewById(R.id.df_bSetup).setOnClickListener(this);

        setDistanceRangeFilter(getDistanceIndexByRange(AppSessionHolder.getInstance(this).getFilterDistanceRadius()));
    }

    /**
     * Maps a radius to the first range that covers it, with a 0.001 tolerance for float error. For
     * example, 50 gives 0, 300 gives 1 (above 100, at most 300.001), and 1200 gives 3. Anything
     * above the last value, such as 2000, clamps to index 3.
     */
    int getDistanceIndexByRange(float range)
    {
        if (range <= distanceRanges[0] + 0.001f)
        {
            return 0;
        }
        for (int i = 1; i < distanceRanges.length; i++)
        {
            if ((range > distanceRanges[i - 1]) && (range <= distanceRanges[i] + 0.001f))
            {
                return i;
            }
        }
        if ((range > distanceRanges[distanceRanges.length - 1]))
        {
            return (distanceRanges.length - 1);
        }
        else
        {
            return 0;
        }
    }

    /**
     * The selected button gets a gray background. Buttons 1 and 2 use the rectangular drawables
     * and the outer two use the default ones, in both states.
     */
    void setDistanceRangeFilter(int distanceIndex)
    {
        currentRangeIndex = distanceIndex;
        for (int i = 0; i < 4; i++)
        {
            if (i == distanceIndex)
            {
                bDistances[i].setBackgroundResource((i == 1) || (i == 2) ? R.drawable.default_button_rect_gray : R.drawable.default_button_gray);
            }
            else
            {
                bDistances[i].setBackgroundResource((i == 1) || (i == 2) ? R.drawable.default_button_rect : R.drawable.default_button);
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.df_bDist0:
                setDistanceRangeFilter(0);
                break;
            case R.id.df_bDist1:
                setDistanceRangeFilter(1);
                break;
            case R.id.df_bDist2:
                setDistanceRangeFilter(2);
                break;
            case R.id.df_bDist3:
                setDistanceRangeFilter(3);
                break;
            // The radius is saved only here, so leaving by back keeps the old value.
            case R.id.df_bSetup:
                if(currentRangeIndex==-1){
                    AppSessionHolder.getInstance(this).setFilterDistanceRadius(1f);
                }else {
                    AppSessionHolder.getInstance(this).setFilterDistanceRadius(distanceRanges[currentRangeIndex]);
                }
                finish();
                break;
            default:
                break;
        }

    }
}
