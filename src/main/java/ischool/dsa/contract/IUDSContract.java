package ischool.dsa.contract;

public interface IUDSContract extends IContract {
}
