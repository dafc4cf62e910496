/*
 * Shows cube layout entries as a vertical list and turns each entry into a card. The adapter keeps
 * a list of kinds whose index is the view type: slots 0 and 1 hold the flow-ad and video-group
 * factories, and later slots hold card type names added the first time CardHandlers knows them.
 * setItems keeps only entries that some kind accepts, creation inflates from that kind's factory
 * or handler, and binding goes to CubeItemHolder. Scroll states go to CubeViewManager, and each
 * return to idle also notifies HomeNotifier.
 */
package com.cmcm.cmgame.common.view.cubeview.componentview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cmcm.cmgame.common.adapter.factory.CardFactory;
import com.cmcm.cmgame.common.view.cubeview.CubeViewManager;
import com.cmcm.cmgame.cube.CubeContainer;
import com.cmcm.cmgame.cube.flowad.FlowAdFactory;
import com.cmcm.cmgame.cube.videogroup.VideoGroupFactory;
import com.cmcm.cmgame.gamedata.CardRegistry;
import com.cmcm.cmgame.gamedata.bean.CubeLayoutInfo;
import com.cmcm.cmgame.gamedata.card.CardHandlers;
import com.cmcm.cmgame.gamedata.holder.CubeItemHolder;
import com.cmcm.cmgame.home.HomeNotifier;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical list of cube cards, one per layout entry. The flow-ad and video-group factories are
 * asked first, then the card kinds registered by view type; entries of no known kind are left out.
 */
public class CubeRecyclerView extends RecyclerView {
    private CubeContainer cubeContext;
    private final CubeAdapter adapter = new CubeAdapter();

    public CubeRecyclerView(Context context) {
        this(context, null);
    }

    public CubeRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
        setAdapter(adapter);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                CubeViewManager.getInstance().notifyStateChanged(newState);
                if (newState == SCROLL_STATE_IDLE) {
                    HomeNotifier.getInstance().notifyListeners();
                }
            }
        });
    }

    public void setCubeContext(CubeContainer cubeContext) {
        this.cubeContext = cubeContext;
    }

    public CubeContainer getCubeContext() {
        return cubeContext;
    }

    public void setCubeData(List<CubeLayoutInfo> layouts) {
        // The adapter captures the current context here, so setCubeContext must come first. A
        // later setCubeContext does not reach data already set.
        adapter.setItems(cubeContext, layouts);
    }

    static class CubeAdapter extends RecyclerView.Adapter<ViewHolder> {
        private final List<CubeLayoutInfo> items = new ArrayList<>();
        /**
         * Grows only: type names are never removed, so a name keeps its view type across setItems
         * calls.
         */
        private final List<Object> kinds = new ArrayList<>();
        private CubeContainer container;

        void setItems(CubeContainer container, List<CubeLayoutInfo> layouts) {
            this.container = container;
            String[] known = CardRegistry.cardTypes;
            // Reserves slots 0 and 1 on the first call. Later calls replace the factories with
            // ones built for the new container without shifting any index.
            if (kinds.isEmpty()) {
                kinds.add(null);
                kinds.add(null);
            }
            kinds.set(0, new FlowAdFactory(container));
            kinds.set(1, new VideoGroupFactory(container));
            items.clear();
            if (layouts != null) {
                for (CubeLayoutInfo layout : layouts) {
                    // items.size() is the index the entry will have after filtering, so factories
                    // judge it by the same position that getItemViewType passes later.
                    if (layout != null && kindOf(layout, items.size()) >= 0) {
                        items.add(layout);
                    }
                }
            }
            notifyDataSetChanged();
        }

        private int kindOf(CubeLayoutInfo layout, int position) {
            for (int i = 0; i < kinds.size(); i++) {
                Object kind = kinds.get(i);
                // Factories are checked before names, so an entry a factory accepts never reaches
                // its type name.
                if (kind instanceof CardFactory && ((CardFactory) kind).isMatch(layout, position)) {
                    return i;
                }
                if (kind instanceof String && kind.equals(layout.getView())) {
                    return i;
                }
            }
            // Side effect: a newly known name is appended. E.g. with kinds [flow, video], view x
            // with a handler gets type 2, and later x entries find slot 2 in the loop.
            if (CardHandlers.get(layout.getView()) != null) {
                kinds.add(layout.getView());
                return kinds.size() - 1;
            }
            // Unknown names are not added, so they are looked up again on every call.
            return -1;
        }

        @Override
        public int getItemViewType(int position) {
            return kindOf(items.get(position), position);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Object kind = kinds.get(viewType);
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (kind instanceof CardFactory) {
                CardFactory factory = (CardFactory) kind;
                return factory.createViewHolder(inflater.inflate(factory.getLayoutId(), parent, false));
            }
            // Any slot that is not a factory is a name added only after CardHandlers returned a
            // handler for it.
            CardHandlers.CardHandler handler = CardHandlers.get((String) kind);
            return handler.createViewHolder(inflater.inflate(handler.getLayoutId(), parent, false), container);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Holders of other classes are left as created.
            if (holder instanceof CubeItemHolder) {
                ((CubeItemHolder<?>) holder).bind(items.get(position), container, position);
            }
        }

        @Override
        public void onViewRecycled(@NonNull ViewHolder holder) {
            // Calls unbind on holders being recycled, mirroring the bind above.
            if (holder instanceof CubeItemHolder) {
                ((CubeItemHolder<?>) holder).unbind();
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
