package io.github.ixvovio.heavenfall.app;

import android.content.Context;

import io.github.ixvovio.heavenfall.HomeModel;
import io.github.ixvovio.heavenfall.PhoneFacts;
import io.github.ixvovio.heavenfall.UpdateCheck;

/**
 * The facts and the choice read at one moment. A screen draws from this and
 * from nothing else, so the two halves of it cannot describe two different
 * phones.
 */
final class Snapshot {

    final PhoneFacts facts;
    /** The choice the screen is showing. */
    final HomeModel.Input input;
    final HomeModel.Output output;

    private Snapshot(PhoneFacts facts, HomeModel.Input input, HomeModel.Output output) {
        this.facts = facts;
        this.input = input;
        this.output = output;
    }

    /** Reads the phone asynchronously and hands the snapshot to {@code done}. */
    static void load(Context context, Done done) {
        // The application context, so the asynchronous read holds no screen.
        Context app = context.getApplicationContext();
        PhoneReader.readAsync(app, facts -> {
            HomeModel.Input choice = new HomeModel.Input();
            // The facts come first, then the release already known and the running job are added
            // to the same choice.
            facts.applyTo(choice);
            // A release already found in this process is filled in again.
            UpdateCheck.Latest latest = UpdateChecker.last();
            if (latest != null) UpdateCheck.fill(latest, Config.editions(app), choice);
            // A running update job shows as running.
            if (UpdateService.running()) choice.job = HomeModel.Job.RUNNING;
            HomeModel model = new HomeModel(Config.tuning(app), Config.buildNeeds(app));
            // The output is computed from the very input stored beside it, so the two always
            // agree.
            done.onLoaded(new Snapshot(facts, choice, model.compute(choice)));
        });
    }

    /** Answers once the read has finished. */
    interface Done {
        void onLoaded(Snapshot snapshot);
    }
}
