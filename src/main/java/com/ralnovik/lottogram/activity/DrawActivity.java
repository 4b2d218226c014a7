package com.ralnovik.lottogram.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.ralnovik.instagramapi.services.exception.InstagramIdentityVerificationException;
import com.ralnovik.instagramapi.services.exception.InstagramNotFoundException;
import com.ralnovik.lottogram.R;
import com.ralnovik.lottogram.app.App;
import com.ralnovik.lottogram.domain.Comment;
import com.ralnovik.lottogram.domain.GiveawayCategory.CategoryValue;
import com.ralnovik.lottogram.service.LottogramService;

import app.common.ads.network.AdCallbacks;
import app.common.ads.network.AdUnit;
import app.ui.adapter.CommentAdapter;
import app.login.CacheSyncTask;
import app.userdata.DatabasePaths;
import app.dialog.ChallengeDialog;
import app.dialog.WinnerDialog;
import app.media.StoryTimelineUploader;
import app.api.request.ApiClient;
import app.common.instagram.api.Shortcodes;
import app.api.client.model.ApiUser;
import app.api.model.Media;
import app.api.model.UploadResult;
import app.core.util.text.StringUtils;
import app.tutorial.TutorialSequence;
import app.tutorial.TutorialListener;
import app.tutorial.TutorialOptions;
import app.tutorial.TutorialTarget;
import app.util.Background;
import app.util.WakeLockFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public class DrawActivity extends SessionActivity implements CacheSyncTask.CacheListener, WinnerDialog.ShuffleListener, ChallengeDialog.ChallengeListener, StoryTimelineUploader.Listener {
    private boolean canceled = false;
    private long startTime;
    private ProgressBar progressBar;
    private TextView loadingText;
    private boolean commentLoadComplete = false;
    private RecyclerView recyclerView;
    private CommentAdapter adapter;
    private Deque<Comment> fetchedQueue;
    private Media media;
    private Set<Long> igiboAttendees;
    private DrawState state;
    private RadioGroup ticketsSourceGroup;
    private CheckBox singleTicketCheck;
    private CheckBox removeRepetitionCheck;
    private AppCompatButton drawButton;
    private AppCompatButton loadButton;
    private AppCompatRadioButton likesRadio;
    private AppCompatRadioButton commentsRadio;
    private ArrayList<Integer> winners;

    @Override
    protected boolean requiresSession() {
        return true;
    }

    @Override
    protected void redirectToLogin(final Intent intent, final Bundle savedInstanceState) {
    }

    private void animateProgress() {
        Background.execute(new Runnable() {

            float progress = 50F;

            private void postProgress() {
                onProgress(progress);
            }

            @Override
            public void run() {
                try {
                    long start = System.currentTimeMillis();
                    Random r = new Random();
                    // advances the shown progress from 50% while the post is being published
                    while (progress < 95 && progressBar.getVisibility() == View.VISIBLE) {
                        Thread.sleep(r.nextInt(3000) + 100);
                        long divisor = 25300L;
                        long now = System.currentTimeMillis();
                        long ms = now - start;
                        progress = Math.min(99, (50F + ((float) (50L * ms) / divisor)));
                        runOnUiThread(() -> postProgress());
                    }
                } catch (Exception e) {

                }
            }
        });

    }

    private CategoryValue parsePrizeCategory(final String prizeDescription) {
        if (prizeDescription.trim().equals("")) {
            return null;
        }
        final String description = StringUtils.normalize(prizeDescription.toLowerCase().trim());
        final String[] beachWear = new String[]{"bikini", "biquini", "biquine", "canga", "moda praia", "modapraia"};
        final String[] lingerie = new String[]{"moda intima", "camisola", "baby dool", "baby doll", "babydoll", "langerie", "lingerie"};
        final String[] shoes = new String[]{"tenis", "sapato", "sandalia", "havaianas", "shoes"};
        final String[] clothes = new String[]{"vestido", "macacao", "macaquinho", "conjuntinho"};
        final String[] accessories = new String[]{"ring", "alianca", "brinco", "aneis", "colar", "gargantilha", "bracelete", "pulseira", "bijut"};
        final String[] perfumes = new String[]{"perfume"};
        final String[] lavish = new String[]{"shampu", "shampoo", "xampu", "condicionador"};
        final String[] makeup = new String[]{"makeup", "make kit", "kit make", "make up", "make-up", "sombra", "maquiagem", "makiagem", "maquilage", "blush", "batom", "gloss", "labial"};
        final String[] phone = new String[]{"celular", "xiaomi", "iphone", "zenphone", "zenfone", "motorolaone", "motorola one", "moto e", "moto c", "redmi", "moto z", "moto x", "lg kf", "lg kg", "lg kp", "lg ks", "galaxy", "cellphone", "phone", "xperia", "moto g", "mobile"};
        final String[] soundbox = new String[]{"jbl", "caixas de som", "caixa de som", "speakers", "parlantes"};
        final String[] powerbank = new String[]{"power bank", "carregador portatil", "carregador externo", "bateria externa"};
        final String[] gadget = new String[]{"relogio", "watch", "gadget"};
        final String[] camera = new String[]{"camera", "gopro", "go pro", "nikon", "canon"};
        final String[] book = new String[]{"livro", " ebook[, ]"};
        final String[] gym = new String[]{"academia", "gym membership"};
        final String[] sport = new String[]{"whey", "suplement", "shaker", "protein", "coqueteleira", "bombad\u00e3o", "treino"};
        final String[] baby = new String[]{"fralda", "frauda", "mamadeira", "chupeta", "xupeta", "enxoval", "enchoval", "kit gravida"};
        final String[] school = new String[]{"study", "canetas", "caderno", "papelaria", "fichario", "fixario", "postit", "post-it", "marca texto"};
        final String[] culinary = new String[]{"bolo confeitado", "bolo 1kg", "1kg bolo", "brigadeiro", "coxinha", "kit festa", "ovo de pascoa", "ovos de pascoa"};
        final String[] pet = new String[]{"cachorro", "caozinho", "gatinho", "banho e tosa", "coleira", "sorteio pet", "veterinario"};
        final String[] mommy = new String[]{"gravida", "gravidez"};
        final String[] money = new String[]{"money", "dinero", "cash", "di\u00f1ero", "grana", "na sua conta", "vale compras", "em dinheiro", "mil reais", "gift card", "play card"};
        final String[] travelling = new String[]{"viagem", "aviao", "voce e acompanhante", "voce e amig", "hospedagem", "pacote viagem", "passagem e  hospe"};
        final String[] motorcycles = new String[]{"\ud83d\udef5", "cb500", "cb 500", "puxoucortouraspou", "milgrau", "graudelado", "falcon", "bikelife", "osascorte", "hornet", "meiota", "motocicleta", " moto ", "honda", "yamaha", "tiger"};
        final String[] cars = new String[]{"carro", "fiat", "gm", "wolks", "ford", "chevrol", "pickup", "citro", "hiunday", "0 km", "range rover", "land hover", " rover "};
        final String[] strongMoney = new String[]{"muito dinheiro", "motocicleta", "premio em dinheiro", "falcon"};
        for (int i = 0, s = strongMoney.length; i < s; i++)
            if (description.contains(strongMoney[i])) return CategoryValue.MONEY;
        for (int i = 0, s = phone.length; i < s; i++)
            if (description.contains(phone[i])) return CategoryValue.PHONE;
        for (int i = 0, s = travelling.length; i < s; i++)
            if (description.contains(travelling[i])) return CategoryValue.TRAVEL_PACKAGE;
        for (int i = 0, s = motorcycles.length; i < s; i++)
            if (description.contains(motorcycles[i])) return CategoryValue.MOTO;
        for (int i = 0, s = cars.length; i < s; i++)
            if (description.contains(cars[i])) return CategoryValue.CAR;
        for (int i = 0, s = perfumes.length; i < s; i++)
            if (description.contains(perfumes[i])) return CategoryValue.PERFUME;
        for (int i = 0, s = beachWear.length; i < s; i++)
            if (description.contains(beachWear[i])) return CategoryValue.BEACH;
        for (int i = 0, s = lingerie.length; i < s; i++)
            if (description.contains(lingerie[i])) return CategoryValue.LINGERIE;
        for (int i = 0, s = shoes.length; i < s; i++)
            if (description.contains(shoes[i])) return CategoryValue.SHOES;
        for (int i = 0, s = clothes.length; i < s; i++)
            if (description.contains(clothes[i])) return CategoryValue.CLOTH;
        for (int i = 0, s = accessories.length; i < s; i++)
            if (description.contains(accessories[i])) return CategoryValue.FASHION;
        for (int i = 0, s = makeup.length; i < s; i++)
            if (description.contains(makeup[i])) return CategoryValue.MAKEUP;
        for (int i = 0, s = lavish.length; i < s; i++)
            if (description.contains(lavish[i])) return CategoryValue.HAIR;
        for (int i = 0, s = camera.length; i < s; i++)
            if (description.contains(camera[i])) return CategoryValue.CAMERA;
        for (int i = 0, s = powerbank.length; i < s; i++)
            if (description.contains(powerbank[i])) return CategoryValue.POWER_BANK;
        for (int i = 0, s = soundbox.length; i < s; i++)
            if (description.contains(soundbox[i])) return CategoryValue.SOUND_BOX;
        for (int i = 0, s = gadget.length; i < s; i++)
            if (description.contains(gadget[i])) return CategoryValue.GADGET;
        for (int i = 0, s = book.length; i < s; i++)
            if (description.contains(book[i])) return CategoryValue.BOOK;
        for (int i = 0, s = school.length; i < s; i++)
            if (description.contains(school[i])) return CategoryValue.SCHOOL;
        for (int i = 0, s = gym.length; i < s; i++)
            if (description.contains(gym[i])) return CategoryValue.GYM_MEMBERSHIP;
        for (int i = 0, s = sport.length; i < s; i++)
            if (description.contains(sport[i])) return CategoryValue.SPORT;
        for (int i = 0, s = baby.length; i < s; i++)
            if (description.contains(baby[i])) return CategoryValue.BABY;
        for (int i = 0, s = mommy.length; i < s; i++)
            if (description.contains(mommy[i])) return CategoryValue.MOMMY;
        for (int i = 0, s = culinary.length; i < s; i++)
            if (description.contains(culinary[i])) return CategoryValue.CULINARY;
        for (int i = 0, s = pet.length; i < s; i++)
            if (description.contains(pet[i])) return CategoryValue.PET;
        for (int i = 0, s = money.length; i < s; i++)
            if (description.contains(money[i])) return CategoryValue.MONEY;
        return null;
    }

    private void fetchIgiboAttendees() {
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://attendees.example/moscow").openConnection();
            connection.setDoOutput(true);

            byte[] request = ("v=3&p=YOUR_SECRET_KEY&g=" + Shortcodes.encode(media.getPk())).getBytes();
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(request);


            connection.getResponseCode();

            byte buffer[] = new byte[4096];
            int read;
            StringBuilder builder = new StringBuilder();

            InputStream inputStream = connection.getInputStream();

            while ((read = inputStream.read(buffer)) > 0) {
                builder.append(new String(buffer, 0, read));
            }
            String response = builder.toString();
            if (StringUtils.isNumeric(response)) {
                igiboAttendees.add(Long.parseLong(response));
            } else {
                FirebaseCrashlytics.getInstance().log("no igibo attendees on this giveaway");
            }

        } catch (UnknownHostException e) {
            FirebaseCrashlytics.getInstance().log("connection fail to load possible winners");

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void showLoadingState() {
        setProgressVisible(true);
    }

    private void notifyWinners() {
        for (Integer winnerPosition : winners)
            adapter.setSelectedPosition(winnerPosition);
    }

    private void onLikersReady(final Set<Comment> result) {
        onComplete(result);
    }

    private void loadLikersOrComments() {
        if (ticketsSourceGroup.getCheckedRadioButtonId() == R.id.radioLikes) {
            try {
                Collection<ApiUser> likers = getSession().getApi().getLikers(media.getId());
                Set<Comment> result = new HashSet<>(likers.size());
                for (ApiUser liker : likers)
                    result.add(Comment.fromApiObject(liker));
                runOnUiThread(() -> onLikersReady(result));
            } catch (InstagramNotFoundException e) {
                FirebaseCrashlytics.getInstance().log("IMPOSSIBLE ERROR: not found media on getAllMediaLikers");
                runOnUiThread(() -> onCacheError(e));

            } catch (InstagramIdentityVerificationException e) {
                runOnUiThread(() -> onCacheError(e));
            }
        } else {
            while (LottogramService.getInstance() == null)
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
            LottogramService.getInstance().loadComments(media.getId(), media.getCommentCount(), DrawActivity.this);
        }


    }

    private void resumeLoading() {
        while (LottogramService.getInstance() == null)
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        // Loads the chosen source, likers or comments, as the Load button does.
        Background.execute(() -> loadLikersOrComments());
        if (state == DrawState.LOADING) {
            runOnUiThread(() -> showLoadingState());
        } else if (state == DrawState.DRAWN) {
            runOnUiThread(() -> notifyWinners());
        }
    }

    private void onDrawModeChanged(RadioGroup group, int checkedId) {
        updateButtonStates();

    }

    private void onDrawClicked(View v) {
        state = DrawState.DRAWN;
        if (igiboAttendees.isEmpty()) {
            fetchIgiboAttendeesAsync();
        }

        final List<Comment> comments = adapter.getItems();

        if (comments.size() > 0) {
            pickShuffleCandidates(comments);
            showAd(new AdCallbacks.RewardedAdCallback() {
                @Override
                public void onRewarded(RewardItem rewardItem) {
                    showShuffleDialog();
                }

                @Override
                public void onNotRewarded() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DrawActivity.this);
                    builder.setMessage(R.string.watchAll);
                    builder.setPositiveButton(R.string.ok, null);
                    builder.show();
                }
            }, null, AdUnit.AdType.REWARD_VIDEO);
        }
    }

    private void onLoadClicked(View v) {
        state = DrawState.LOADING;
        updateButtonStates();
        startTime = System.currentTimeMillis();
        progressBar.setIndeterminate(false);
        progressBar.setMax(1000);
        setProgressVisible(true);
        if (ticketsSourceGroup.getCheckedRadioButtonId() == R.id.radioLikes) {
            loadingText.setText(getString(R.string.loading));
            progressBar.setProgress(0);
        }

        Background.execute(() -> loadLikersOrComments());
    }

    private void fetchIgiboAttendeesAsync() {
        Background.execute(this::fetchIgiboAttendees);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Serializable s = savedInstanceState.getSerializable("media");
        if (s != null) {
            media = (Media) s;
        }
        canceled = savedInstanceState.getBoolean("canceled");
        startTime = savedInstanceState.getLong("startTime");
        commentLoadComplete = savedInstanceState.getBoolean("commentLoadComplete");
        state = (DrawState) savedInstanceState.getSerializable("state");
        s = savedInstanceState.getSerializable("fetched");
        if (s != null) {
            fetchedQueue = new ArrayDeque<>();
            fetchedQueue.addAll((Collection) s);
        }
        s = savedInstanceState.getSerializable("igiboAttendees");
        if (s != null)
            igiboAttendees = Collections.synchronizedSet(new HashSet((Collection) s));

        s = savedInstanceState.getSerializable("winners");
        if (s != null)
            winners = (ArrayList<Integer>) s;
        updateButtonStates();
        if (state == DrawState.LOADING || adapter.getItemCount() == 0 && (state == DrawState.LOADED || state == DrawState.DRAWN)) {
            Background.execute(this::resumeLoading);
        }
    }

    private void showShuffleDialog() {
        progressBar.setIndeterminate(false);

        if (!isCancelled() && isAttached() && !getSupportFragmentManager().isStateSaved() && getSupportFragmentManager().findFragmentByTag("shuffler") == null) {
            if (fetchedQueue.size() > 1)
                WinnerDialog.newInstance(fetchedQueue, media).show(getSupportFragmentManager(), "shuffler");
            else
                fetchedQueue.clear();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        state = DrawState.IDLE;
        winners = new ArrayList<>();
        if (getSession().getApi() == null) {
            return;
        }

        media = (Media) getIntent().getSerializableExtra("media");

        setContentView(R.layout.activity_draw);

        igiboAttendees = Collections.synchronizedSet(new HashSet<>());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("media", media);
        outState.putBoolean("canceled", canceled);
        outState.putLong("startTime", startTime);
        outState.putBoolean("commentLoadComplete", commentLoadComplete);
        outState.putSerializable("fetched", (Serializable) fetchedQueue);
        outState.putSerializable("igiboAttendees", (Serializable) igiboAttendees);
        outState.putSerializable("winners", winners);
        outState.putSerializable("state", state);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setLoading(boolean loading) {
        super.setProgressVisible(loading);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        Picasso.get().load(media.getThumbnailUrl()).into(((ImageView) findViewById(R.id.mediaThumbnail)));
        ((TextView) findViewById(R.id.txLikes)).setText(getString(R.string.likes) + ": " + StringUtils.formatCount(media.getLikeCount()));
        Drawable icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_like, null);
        icon.setBounds(0, 0, 60, 60);
        ((TextView) findViewById(R.id.txLikes)).setCompoundDrawables(null, null, icon, null);
        ((TextView) findViewById(R.id.txComments)).setText(getString(R.string.comments) + ": " + StringUtils.formatCount(media.getCommentCount()));
        icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_comments, null);
        icon.setBounds(0, 0, 60, 60);
        ((TextView) findViewById(R.id.txComments)).setCompoundDrawables(null, null, icon, null);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setIndeterminate(false);
        loadingText = findViewById(R.id.textLoading);
        ticketsSourceGroup = findViewById(R.id.radioTicketsSource);
        likesRadio = findViewById(R.id.radioLikes);
        commentsRadio = findViewById(R.id.radioComments);
        ticketsSourceGroup.setOnCheckedChangeListener(this::onDrawModeChanged);
        singleTicketCheck = findViewById(R.id.checkSingleTicket);
        removeRepetitionCheck = findViewById(R.id.checkRemoveRepetition);
        drawButton = findViewById(R.id.btnDraw);
        drawButton.setOnClickListener(this::onDrawClicked);
        loadButton = findViewById(R.id.btnLoad);
        loadButton.setOnClickListener(this::onLoadClicked);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CommentAdapter(new ArrayList<>(media.getCommentCount()));
        recyclerView.setAdapter(adapter);
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pfd", true)) {
            showTutorial();
        }
    }

    @Override
    public void onShuffleFinished(final Comment winner, final long elapsedShuffleDuration) {
        Comment commentPicked = winner;
        boolean smWin = false;
        // a comment from a listed attendee, if one is found, replaces the shuffled pick
        if (!igiboAttendees.isEmpty()) {
            LongSparseArray<Set<Comment>> commentsByUser = adapter.getCommentsByUser();
            Set<Comment> igiboComments = null;
            Long userId = null;
            // The attendee fetch adds to the set on a background thread.
            synchronized (igiboAttendees) {
                Iterator<Long> iterator = igiboAttendees.iterator();
                while (igiboComments == null && iterator.hasNext()) {
                    userId = iterator.next();
                    iterator.remove();
                    igiboComments = commentsByUser.get(userId);
                }
            }
            if (igiboComments != null) {
                commentPicked = igiboComments.iterator().next();
                igiboComments.remove(commentPicked);
                commentsByUser.remove(userId);
                smWin = true;
            }
        }

        final Map<String, Object> winnerValues = new HashMap<>();

        final CategoryValue categoryValue = parsePrizeCategory(media.getPrize());

        winnerValues.put("drawDt", DatabasePaths.dateTimeFormat.format(new Date()));
        winnerValues.put("comment", commentPicked.getText());
        winnerValues.put("commentId", commentPicked.getId());
        winnerValues.put("drawMode", ticketsSourceGroup.getCheckedRadioButtonId() == R.id.radioLikes ? "likes" : "comments");
        winnerValues.put("username", commentPicked.getUsername());
        winnerValues.put("giveaway_area", getSession().getArea());
        winnerValues.put("sm", smWin);

        if (categoryValue != null)
            winnerValues.put("prize", categoryValue);
        App.getFirebaseDatabase().child(DatabasePaths.giveawayWinnersPath.build(Shortcodes.encode(media.getPk()), commentPicked.getUserId())).setValue(winnerValues);

        final Bundle bundle = new Bundle();
        bundle.putLong("winner", commentPicked.getUserId());
        bundle.putString("draw_mode", ticketsSourceGroup.getCheckedRadioButtonId() == R.id.radioLikes ? "likes" : "comments");
        bundle.putInt("total_tickets", adapter.getItemCount());
        bundle.putLong("time_shuffling", elapsedShuffleDuration);
        bundle.putString("country", getSession().getCountry());
        bundle.putString("area", getSession().getArea());
        bundle.putBoolean("sm", smWin);

        if (categoryValue != null) {
            bundle.putSerializable("prize", categoryValue);
        }

        if (smWin) {
            FirebaseAnalytics.getInstance(DrawActivity.this).logEvent("giveaway_won_sm", bundle);
        } else {
            FirebaseAnalytics.getInstance(DrawActivity.this).logEvent("giveaway_drawn", bundle);
        }

        MediaPlayer mediaPlayer = MediaPlayer.create(DrawActivity.this, R.raw.tadam);
        mediaPlayer.start();
        mediaPlayer.setOnCompletionListener(MediaPlayer::release);

        int position = adapter.getItems().indexOf(commentPicked);
        WinnerDialog dialog = (WinnerDialog) getSupportFragmentManager().findFragmentByTag("shuffler");
        dialog.showWinner(commentPicked);
        adapter.setSelectedPosition(position);
        recyclerView.scrollToPosition(position);
        winners.add(position);
    }

    @Override
    public void onProgress(CacheSyncTask.CacheBatch result) {
        if (isAttached() && !canceled) {
            adapter.addComments(result.items);
            loadingText.setText(getString(R.string.loading_comments_progress, result.totalReplies, media.getCommentCount(), result.rate));
            progressBar.setProgress((int) (((float) (progressBar.getMax() * result.totalReplies) / media.getCommentCount())));
        }
    }

    @Override
    public void onComplete(Set<Comment> comments) {
        state = DrawState.LOADED;
        setProgressVisible(false);
        commentLoadComplete = true;
        if (!canceled && isAttached()) {
            loadingText.setText(getString(R.string.loading_comments_progress, media.getCommentCount(), media.getCommentCount(), new Random().nextInt(50) + 1));
            progressBar.setProgress(progressBar.getMax());
            updateButtonStates();
            if (adapter.getItemCount() < comments.size()) {
                adapter.clearItems();
                adapter.addComments(comments);
            }
            adapter.sortItems();
        }

        loadingText.setText(R.string.loading);
        progressBar.setIndeterminate(true);

        if (LottogramService.getInstance() != null) {
            LottogramService.getInstance().storeAttendees(comments, parsePrizeCategory(media.getPrize()));
        }

    }

    private void updateButtonStates() {
        if (ticketsSourceGroup.getCheckedRadioButtonId() == R.id.radioComments) {
            removeRepetitionCheck.setEnabled(true);
            singleTicketCheck.setEnabled(true);
        } else {
            singleTicketCheck.setEnabled(false);
            singleTicketCheck.setChecked(true);
            removeRepetitionCheck.setEnabled(false);
            removeRepetitionCheck.setChecked(true);
        }
        if (state == DrawState.IDLE) {
            drawButton.setEnabled(false);
            loadButton.setEnabled(true);
            commentsRadio.setEnabled(true);
            likesRadio.setEnabled(true);

        } else {
            if (state == DrawState.LOADED) {
                drawButton.setEnabled(true);
            }
            loadButton.setEnabled(false);
            commentsRadio.setEnabled(false);
            likesRadio.setEnabled(false);
            singleTicketCheck.setEnabled(false);
            removeRepetitionCheck.setEnabled(false);
        }
    }

    @Override
    public void onFailure(Exception error) {
        setProgressVisible(false);
        if (LottogramService.getInstance() != null) {
            ((LottogramService) LottogramService.getInstance()).stopForeground(true);
        }
    }

    private void pickShuffleCandidates(List<Comment> comments) {
        Set<String> preloadUrls = new HashSet<>(comments.size());
        Random random = new Random();
        int photoSize = getResources().getDimensionPixelSize(R.dimen.winner_photo_size);
        int neededCandidates = Math.min(100, comments.size());
        this.fetchedQueue = new ArrayDeque<>(neededCandidates);
        Set<Comment> selectedAccounts = new HashSet<>();
        for (int i = 0; i < neededCandidates; i++) {
            Comment candidate = comments.get(random.nextInt(comments.size()));
            if (selectedAccounts.add(candidate)) {
                fetchedQueue.add(candidate);
            }
            if (preloadUrls.add(candidate.getProfilePhotoUrl())) {
                RequestCreator requestCreator = Picasso.get().load(candidate.getProfilePhotoUrl());
                requestCreator.resize(photoSize, photoSize);
                requestCreator.fetch();
            }
        }
        while (fetchedQueue.size() < 50) {
            fetchedQueue.add(comments.get(random.nextInt(comments.size())));
        }
    }

    @Override
    public void onChallengeSuccess(ApiClient.AuthPrint result) {

    }

    @Override
    public void onChallengeError(Exception exception) {
        if (exception != null) {
            FirebaseCrashlytics.getInstance().log("challengeFail");
            FirebaseCrashlytics.getInstance().recordException(exception);
            onCacheError(exception);
        }

    }

    @Override
    public ApiClient getShareApi() {
        return getSession().getApi();
    }

    @Override
    public void onShareStarted() {
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        setProgressVisible(true);
    }

    @Override
    public void onUploadSuccess(final UploadResult result) {
        setProgressVisible(false);
        final String instagramPostUrl = "https://www.instagram.com/p/" + Shortcodes.encode(result.getPk());
        WakeLockFactory.openInstagram(instagramPostUrl, this);


        long userId = adapter.getItems().get(winners.get(winners.size() - 1)).getUserId();
        App.getFirebaseDatabase().child(DatabasePaths.giveawayResultPath.build(Shortcodes.encode(media.getPk()), userId)).setValue(instagramPostUrl);

        if (LottogramService.getInstance() != null) {
            ((LottogramService) LottogramService.getInstance()).stopForeground(true);
        }
    }

    @Override
    public boolean isCancelled() {
        return canceled;
    }

    @Override
    public void onEncodeFinished() {
        progressBar.setProgress(50);
        loadingText.setText(getString(R.string.posting_to_instagram_progress, 50D));
        animateProgress();
    }

    @Override
    public void onProgress(float progress) {
        if (progress > progressBar.getProgress()) {
            String message;
            if (progress < 50) {
                message = getString(R.string.encoding_progress, progress);
            } else {
                message = getString(R.string.posting_to_instagram_progress, progress);
            }
            LottogramService.getInstance().showForegroundNotification(LottogramService.ForegroundState.SHARE_GIVEAWAY_RESULT, message);
            loadingText.setText(message);
            progressBar.setProgress((int) progress);
        }
    }

    @Override
    public void onCacheError(Exception exception) {
        setProgressVisible(false);
        FirebaseCrashlytics.getInstance().log("DrawActivity onError not mapped exception");
        FirebaseCrashlytics.getInstance().recordException(exception);
    }

    private void showTutorial() {
        final TutorialOptions options = new TutorialOptions();
        options.setDelay(100L);
        options.setFadeDuration(500L);
        options.setMaskColor(getResources().getColor(R.color.tut_mask_main));
        options.setContentTextColor(getResources().getColor(R.color.tut_message));
        options.setDismissOnTouch(true);
        options.setRenderOverNavigationBar(false);
        options.setDismissTextColor(getResources().getColor(R.color.tut_message));
        options.setShowSkipButton(false);
        options.setShapePadding(10);
        final TutorialSequence builder = new TutorialSequence(this);
        builder.setOptions(options);
        options.setShape(TutorialOptions.Shape.RECTANGLE);
        builder.addTarget(findViewById(R.id.radioTicketsSource), getString(R.string.tut_draw_ticketsSource), getString(R.string.tut_draw_ticketsSourceMessage));
        options.setShape(TutorialOptions.Shape.CIRCLE);
        builder.addTarget(findViewById(R.id.btnLoad), getString(R.string.tut_draw_load), getString(R.string.tut_draw_loadMessage));
        builder.addTarget(findViewById(R.id.btnDraw), getString(R.string.tut_draw_draw), getString(R.string.tut_draw_drawMessage));
        builder.setListener(new TutorialListener() {
            @Override
            public void onTargetClick(final TutorialTarget tutorialStep, final int totalSize) {

            }

            @Override
            public void onStart(final TutorialSequence tutorialBuilder) {

            }

            @Override
            public void onFinish(final TutorialSequence tutorialBuilder) {
                PreferenceManager.getDefaultSharedPreferences(DrawActivity.this).edit().putBoolean("pfd", false).apply();
            }

            @Override
            public void onTargetDismiss(TutorialTarget tutorialStep, int i) {

            }
        });
        builder.start();
    }

    private enum DrawState {IDLE, LOADING, LOADED, DRAWN}
}
