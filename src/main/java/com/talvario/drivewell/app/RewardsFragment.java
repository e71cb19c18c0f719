package com.talvario.drivewell.app;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.RewardsHelper;
import com.talvario.drivewell.model.types.ClaimRewardRequest;
import com.talvario.drivewell.model.types.ClaimRewardResponse;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.GetRewardsBalanceResponse;
import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.talvario.drivewell.model.util.ErrorCodeToErrorMessage;
import com.talvario.drivewell.types.RewardSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The rewards balance, and the programme's rewards, one line each: a tap claims that reward from
 * the balance. A claim the server refuses shows its error.
 */
public class RewardsFragment extends DwFragment {
    public static final String TAG = "RewardsFragment";

    private TextView mBalance;
    private final List<RewardSettings.RewardLevels> mLevels = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_rewards;
        mTitleResId = R.string.menu_rewards;
        mAnalyticsTitle = getString(R.string.menu_rewards);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mBalance = (TextView) mFragmentView.findViewById(R.id.rewards_balance);
        ListView list = (ListView) mFragmentView.findViewById(R.id.rewards_list);

        RewardsHelper.init(mModel);
        mLevels.clear();
        List<String> rewards = new ArrayList<>();
        if (RewardsHelper.settings() != null) {
            for (RewardSettings.RewardLevels level : RewardsHelper.settings().rewardLevels) {
                mLevels.add(level);
                rewards.add(getString(R.string.rewards_claim, amount(level.rewardAmount)));
            }
        }
        list.setAdapter(new ArrayAdapter<>(mActivity, android.R.layout.simple_list_item_1, rewards));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                claim(mLevels.get(position));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        showBalance(mModel.getScoreManager().getRewardsBalance());
        mModel.getScoreManager().pullRewardsBalance(Delay.NONE, new QueuedNetworkCallback<GetRewardsBalanceResponse>() {
            @Override
            public void post(GetRewardsBalanceResponse result) {
                if (result.isSuccess) {
                    showBalance(result.balance.floatValue());
                }
            }
        });
    }

    /**
     * An amount as the rewards card names it: the units, then two decimals ("$5.00").
     */
    private static String amount(float value) {
        RewardSettings settings = RewardsHelper.settings();
        return String.format(Locale.US, "%s%.2f", settings != null ? settings.rewardUnits : "", value);
    }

    private void showBalance(float balance) {
        mBalance.setText(mActivity.getString(R.string.rewards_balance, amount(balance)));
    }

    private void claim(RewardSettings.RewardLevels level) {
        mModel.getScoreManager().claimReward(new ClaimRewardRequest(amount(level.rewardAmount), level.rewardAmount),
                new QueuedNetworkCallback<ClaimRewardResponse>() {
                    @Override
                    public void post(ClaimRewardResponse result) {
                        if (result.isSuccess) {
                            showBalance(result.balance.floatValue());
                        } else {
                            new ErrorCodeToErrorMessage<ClaimRewardResponse>(TAG).showErrorInDialog(mActivity, result,
                                    R.array.appserver_error_code_strings, R.string.ok, R.string.sorry, R.string.network_error_body);
                        }
                    }
                });
    }
}
