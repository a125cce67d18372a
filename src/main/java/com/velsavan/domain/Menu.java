package com.velsavan.domain;

import java.util.List;

import lombok.Data;

/**
 * 应用内部菜单模型
 */
@Data
public class Menu {
  private String       id;
  // 1标签内 2标签外
  private String       label;
  //标签名
  private String       name;
  //链接
  private String       link;

  private String       icon;
  // 父菜单ID
  private String       parentId;
  // 0一级菜单 1子菜单
  private int type;
  //排序
  private int order;
  //适用角色 0平台管理员 1平台用户 2免费 3付费
  private int role;
  //状态 0删除 1有效
  private int status;

  /**
   * Nested sub-menus, whose parentId should match this id.
   */
  private List<Menu>   children;
}
